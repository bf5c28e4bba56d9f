/*
 * Build step, run by exec-maven-plugin in generate-sources: Maven puts no AAR on a class path, so
 * this unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
 * target/test-classes), gathers the AARs' res/ folders and packages, and runs aapt to make the R
 * classes and the resource package that Robolectric reads.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Aars {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // The first argument is the project's base directory and the second its target directory;
        // both text files are expected to be there already.
        Path base = Path.of(args[0]);
        Path target = Path.of(args[1]);
        // The runtime list decides where each AAR's classes go, while the all list decides which
        // AARs are processed at all.
        Set<String> runtime = read(target.resolve("aars-runtime.txt"));
        Set<String> all = read(target.resolve("aars-all.txt"));
        // Starts the aapt command with the app's own manifest and res folder. Each AAR's resource
        // folder is appended later as a further -S, and --auto-add-overlay lets those folders add
        // resources the app's folder lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        Set<String> packages = new LinkedHashSet<>();
        int n = 0;
        for (String aar : all) {
            // An AAR found only in the all list is treated as test-only and unpacked into
            // test-classes.
            Path classes = target.resolve(runtime.contains(aar) ? "classes" : "test-classes");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(zip.getInputStream(entry), classes);
                    }
                }
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml");
                // An AAR without a manifest or without any file under res/ adds no resources,
                // though its jars were already unpacked above. The continue still closes the zip
                // through try-with-resources.
                if (manifest == null || !hasRes(zip)) continue;
                // Reads the package attribute as plain text from the manifest. An AAR whose
                // manifest has no package= attribute is skipped for resources.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text(zip.getInputStream(manifest)));
                if (!m.find()) continue;
                // n grows only for AARs that reach this point, so the folders are numbered without
                // gaps: aar-res/0/res, aar-res/1/res and so on.
                Path res = target.resolve("aar-res/" + (n++) + "/res");
                for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                    if (entry.isDirectory() || !entry.getName().startsWith("res/")) continue;
                    // substring(4) drops the leading "res/", so res/values/values.xml lands at
                    // aar-res/0/res/values/values.xml.
                    Path out = res.resolve(entry.getName().substring(4));
                    Files.createDirectories(out.getParent());
                    if (entry.getName().endsWith(".xml")) {
                        // Rewrites each XML resource as text before aapt reads it. An <id
                        // name=...> element becomes <item type="id" name=...>, and every
                        // android:lStar attribute and <attr name="android:lStar"/> declaration is
                        // removed.
                        String xml = text(zip.getInputStream(entry))
                                .replaceAll("<id name=", "<item type=\"id\" name=")
                                .replaceAll("\\s*android:lStar=\"[^\"]*\"", "")
                                .replaceAll("\\s*<attr name=\"android:lStar\"/>", "");
                        Files.writeString(out, xml);
                    } else {
                        Files.copy(zip.getInputStream(entry), out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                command.add("-S");
                command.add(res.toString());
                packages.add(m.group(1));
            }
        }
        // The app's own package name is kept out of the extra packages, so an AAR declaring it
        // adds no second entry.
        packages.remove("in.synchronise.findfriends");
        // -I gives the framework resources as the base, -J is where the R sources are written, and
        // -F is the resource package the tests read.
        command.addAll(List.of("-I", FRAMEWORK, "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString()));
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            // Joined with colons, for example "androidx.core:androidx.appcompat". aapt writes an R
            // class for each of these packages as well.
            command.add(String.join(":", packages));
        }
        Files.createDirectories(target.resolve("generated-sources/r"));
        // inheritIO shows aapt's output in the build log. A nonzero exit stops the build before
        // the config file is written.
        int code = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (code != 0) throw new IllegalStateException("aapt failed: " + code);
        // Robolectric looks for this properties file on the test class path to find the resource
        // package and the manifest. Absolute paths keep it independent of the working directory.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml").toAbsolutePath() + "\n");
    }

    static boolean hasRes(ZipFile zip) {
        return zip.stream().anyMatch(e -> e.getName().startsWith("res/") && !e.isDirectory());
    }

    /**
     * The file holds one path-separator-joined list, for example "a.aar:b.aar" on Unix. Blank
     * pieces are dropped, an empty file gives an empty set, and the LinkedHashSet keeps the first
     * order while dropping duplicates.
     */
    static Set<String> read(Path file) throws IOException {
        Set<String> out = new LinkedHashSet<>();
        for (String s : Files.readString(file).trim().split(java.io.File.pathSeparator)) {
            if (!s.isBlank()) out.add(s);
        }
        return out;
    }

    static String text(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String name = e.getName();
                // Skips directories, the jar manifest, signature files and module-info.class, so
                // these don't pile up in the shared class folder from many jars.
                if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith(".SF")
                        || name.endsWith(".RSA") || name.endsWith(".DSA") || name.equals("module-info.class")) continue;
                Path out = dir.resolve(name).normalize();
                // An entry whose normalized path falls outside dir, such as "../x.class", is not
                // written.
                if (!out.startsWith(dir)) continue;
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes, because the ZipInputStream stops at the
                // entry's end. A later jar with the same name overwrites an earlier one.
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
