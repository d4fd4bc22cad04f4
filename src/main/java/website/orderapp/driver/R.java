package website.orderapp.driver;

/** Application-level resources: do not edit by hand. */
public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 0x7f04003f;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f060079;
        public static int logo = 0x7f06007b;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0b0000;
        public static int ic_launcher_round = 0x7f0b0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001e;
        public static int gcm_defaultSenderId = 0x7f0d003e;
        public static int google_api_key = 0x7f0d003f;
        public static int google_app_id = 0x7f0d0040;
        public static int project_id = 0x7f0d008e;
        private string() {}
    }

    public static final class xml {
        public static int selfie_paths = 0x7f100001;
        private xml() {}
    }
}
