import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

// Unpacks AARs (classes onto the class paths, res for aapt), runs aapt once, writes Robolectric's config.
public class Prep {
  static Path base, target;

  public static void main(String[] a) throws Exception {
    base = Paths.get(a[0]).toAbsolutePath();
    target = Paths.get(a[1]).toAbsolutePath();
    Path gen = Paths.get(a[2]).toAbsolutePath();
    Path aars = target.resolve("aar"), resDir = aars.resolve("res");
    Set<String> main = names(aars.resolve("main")), all = names(aars.resolve("all"));
    Path stamp = aars.resolve("stamp");
    String key = String.join("\n", all) + "\n" + main.size();
    boolean fresh = !Files.exists(stamp) || !Files.readString(stamp).equals(key);
    List<String> res = new ArrayList<>();
    Set<String> pkgs = new TreeSet<>();
    for (String n : all) {
      Path out = target.resolve(main.contains(n) ? "classes" : "test-classes");
      Path rd = resDir.resolve(n);
      try (ZipFile z = new ZipFile(aars.resolve(main.contains(n) ? "main" : "all").resolve(n).toFile())) {
        for (ZipEntry e : Collections.list(z.entries())) {
          String en = e.getName();
          if (en.equals("AndroidManifest.xml")) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes()));
            if (m.find()) pkgs.add(m.group(1));
          } else if (!fresh || e.isDirectory()) {
          } else if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
            unjar(z.getInputStream(e), out);
          } else if (en.startsWith("res/")) {
            byte[] b = z.getInputStream(e).readAllBytes();
            if (en.startsWith("res/values") && en.endsWith(".xml"))
              b = new String(b, "UTF-8").replaceAll("<id(\\s+name=\"[^\"]*\")\\s*/>", "<item type=\"id\"$1/>")
                  .replaceAll("<id(\\s+name=\"[^\"]*\")\\s*>\\s*</id>", "<item type=\"id\"$1/>").getBytes("UTF-8");
            write(rd.resolve(en), b);
          }
        }
      }
      if (Files.isDirectory(rd.resolve("res"))) res.add(rd.resolve("res").toString());
    }
    if (fresh) Files.writeString(stamp, key);
    Path apk = target.resolve("resources.ap_"), man = base.resolve("src/main/AndroidManifest.xml");
    long newest = Math.max(Files.getLastModifiedTime(stamp).toMillis(), Files.getLastModifiedTime(man).toMillis());
    try (Stream<Path> s = Files.walk(base.resolve("src/main/res"))) {
      for (Path p : (Iterable<Path>) s::iterator) newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
    }
    if (fresh || !Files.exists(apk) || !Files.isDirectory(gen) || Files.getLastModifiedTime(apk).toMillis() < newest) {
      Path ls = aars.resolve("lstar");
      write(ls.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>".getBytes());
      write(ls.resolve("res/values/v.xml"), ("<resources><attr name=\"lStar\" format=\"float\"/>"
          + "<public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/></resources>").getBytes());
      run(List.of("aapt", "package", "-f", "-x", "-M", ls + "/AndroidManifest.xml", "-S", ls + "/res",
          "-F", ls + ".ap_"));
      pkgs.add("website.orderapp.core");
      pkgs.remove("website.orderapp.driver");
      deleteTree(gen);
      Files.createDirectories(gen);
      List<String> c = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
          "--extra-packages", String.join(":", pkgs), "-M", man.toString(), "-S", base.resolve("src/main/res").toString()));
      for (String r : res) { c.add("-S"); c.add(r); }
      c.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk", "-I", ls + ".ap_",
          "-J", gen.toString(), "-F", apk.toString()));
      run(c);
      deleteTree(gen.resolve("website"));
    }
    write(target.resolve("test-classes/com/android/tools/test_config.properties"),
        ("android_resource_apk=" + apk + "\n").getBytes());
  }

  static Set<String> names(Path d) throws IOException {
    if (!Files.isDirectory(d)) return new TreeSet<>();
    try (Stream<Path> s = Files.list(d)) {
      return s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
    }
  }

  static void unjar(InputStream in, Path out) throws IOException {
    ZipInputStream z = new ZipInputStream(in);
    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
      String n = e.getName();
      if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
      Path p = out.resolve(n).normalize();
      if (!p.startsWith(out)) continue;
      byte[] b = z.readAllBytes();
      if (n.startsWith("META-INF/services/") && Files.exists(p)) {
        Files.createDirectories(p.getParent());
        Files.write(p, ("\n" + new String(b)).getBytes(), StandardOpenOption.APPEND);
      } else write(p, b);
    }
  }

  static void write(Path p, byte[] b) throws IOException {
    Files.createDirectories(p.getParent());
    Files.write(p, b);
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
    }
  }

  static void run(List<String> c) throws Exception {
    Path log = target.resolve("aar/aapt.log");
    Process p = new ProcessBuilder(c).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    if (p.waitFor() != 0) {
      System.err.print(Files.readString(log));
      throw new RuntimeException("aapt failed, see " + log);
    }
  }
}
