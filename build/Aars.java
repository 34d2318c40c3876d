/*
 * Prepares Android library archives for a plain Maven build of the app and its Robolectric tests.
 * main walks target/aars/main and then target/aars/test in name order. It copies each archive's
 * classes.jar contents into the matching classes folder. For main-scope archives it also extracts
 * res/ files through rewrite into target/aars/res/<archive name> and collects each manifest's
 * package name. It then runs aapt once over the app's resources plus every extracted res folder,
 * and last writes the properties file that points the tests at the manifest and the packaged
 * resources.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin): unpacks each AAR's classes into target/classes (test AARs
 * into target/test-classes) and its resources, compiles them with the app's own through Debian's
 * aapt into R classes and target/resources.ap_, and writes Robolectric's test config.
 * Arguments: the target folder and framework-res.apk.
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        // The command grows in the loop below: one -S per library that has resources and, last,
        // --extra-packages. The -f flag lets aapt overwrite an existing resources.ap_.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", args[1],
                "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", "src/main/res"));
        StringJoiner packages = new StringJoiner(":");
        for (String scope : new String[]{"main", "test"}) {
            // listFiles gives null when the folder does not exist, so a scope with no archives is
            // skipped.
            File[] aars = target.resolve("aars/" + scope).toFile().listFiles();
            if (aars == null) continue;
            // Sorting fixes the order of the -S folders. It also fixes which archive's class file
            // wins when two ship the same name, since later writes overwrite earlier ones.
            Arrays.sort(aars);
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            for (File aar : aars) {
                Path res = target.resolve("aars/res/" + aar.getName());
                boolean hasRes = false;
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        if (e.isDirectory()) continue;
                        String name = e.getName();
                        if (name.equals("classes.jar")) {
                            unjar(zip.getInputStream(e), classes);
                        } else if (name.startsWith("res/") && scope.equals("main")) {
                            hasRes = true;
                            // substring(4) drops "res/", so res/values/values.xml lands at
                            // aars/res/<archive>/values/values.xml, the layout an -S folder needs.
                            write(res.resolve(name.substring(4)), rewrite(name, zip.getInputStream(e).readAllBytes()));
                        } else if (name.equals("AndroidManifest.xml") && scope.equals("main")) {
                            String manifest = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                            java.util.regex.Matcher m = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                            // These package names go to --extra-packages, so aapt also writes an R
                            // class under each library package for the library's own code.
                            if (m.find()) packages.add(m.group(1));
                        }
                    }
                }
                // Only archives that carried resources add an -S folder.
                if (hasRes) {
                    cmd.add("-S");
                    cmd.add(res.toString());
                }
            }
        }
        // The R output folder must exist before aapt writes its R sources into it.
        Files.createDirectories(target.resolve("generated-sources/r"));
        cmd.add("--extra-packages");
        cmd.add(packages.toString());
        // inheritIO sends aapt's output to the build log; a non-zero exit fails the whole step.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        // Absolute paths let the tests find both files whatever their working folder is.
        String text = "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath()
                + "\nandroid_custom_package=com.zenletia.fakegps\n";
        write(config, text.getBytes("UTF-8"));
    }

    /** aapt 1 does not take three aapt2-only forms that these AARs use. */
    private static byte[] rewrite(String name, byte[] data) throws UnsupportedEncodingException {
        // Binary entries such as images pass through unchanged.
        if (!name.endsWith(".xml")) return data;
        String xml = new String(data, "UTF-8");
        // The prefix also matches qualified folders such as res/values-v21.
        if (name.startsWith("res/values")) {
            // Example: <id name="a"/> becomes <item type="id" name="a"/>. Both <attr
            // name="android:x" format="color"/> and <attr format="color" name="android:x"/> become
            // <attr name="android:x"/>. Attributes outside the android: namespace keep their
            // format.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
        } else {
            // In layouts and other XML, each reference "@id/x becomes "@+id/x, which declares the
            // id when no values file does.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml.getBytes("UTF-8");
    }

    private static void unjar(InputStream in, Path dir) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                // readAllBytes on a ZipInputStream reads only the current entry. META-INF entries,
                // such as manifests and signatures, are left out of the classes folder.
                if (!e.isDirectory() && !e.getName().startsWith("META-INF")) write(dir.resolve(e.getName()), jar.readAllBytes());
            }
        }
    }

    private static void write(Path file, byte[] data) throws IOException {
        // Creating parents first lets callers write into nested package or resource folders;
        // Files.write replaces an existing file.
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
