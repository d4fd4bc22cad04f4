package website.orderapp.core;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "website.orderapp.core";
  public static final String BUILD_TYPE = "debug";
  // Field from build type: debug
  public static final String DEFAULT_API_URL = "https://test.service.example";
}
