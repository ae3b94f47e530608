/*
 * main runs the steps in a fixed order, each reading what an earlier one wrote. The app's
 * resources are copied and given a public.xml from the committed R.java before any AAR is opened.
 * Each AAR under target/aar/all is then unpacked. Only those also under target/aar/main add
 * resources, and they add an extra R package when their manifest names one and their classes refer
 * to an R class. aapt then builds app.ap_ and the R sources, lStar is restored in each source, the
 * sources are compiled into target/classes, and the Robolectric config is written.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin): unpacks the AARs that Maven copied to target/aar, puts their
 * classes into target/classes (test-only AARs into target/test-classes), compiles every resource with
 * Debian's aapt into target/app.ap_ (keeping the ids of the committed R.java through a public.xml),
 * compiles the library R classes and writes Robolectric's test_config.properties.
 * Usage: java tools/AarPrep.java <project dir>
 */
public class AarPrep {
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = base.resolve("target");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path work = target.resolve("aar-unpacked");
        Set<String> mainAars = names(target.resolve("aar/main"));
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        Path appRes = work.resolve("app-res");
        // copyTree empties app-res first, so resources deleted from src/main/res do not linger,
        // and public.xml goes into this copy only.
        copyTree(base.resolve("src/main/res"), appRes);
        // This must follow the copy, since writePublicXml scans app-res for the resources that
        // exist.
        writePublicXml(base.resolve("src/main/java/net/selvalin/genyou/R.java"), appRes);
        resDirs.add(appRes.toString());
        for (String aar : names(target.resolve("aar/all"))) {
            boolean main = mainAars.contains(aar);
            Path dir = work.resolve(aar.replace(".aar", ""));
            boolean usesR = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(target.resolve("aar/all/" + aar).toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("AndroidManifest.xml")) {
                        // The first package attribute in the manifest is taken. Without one, pkg
                        // stays null and the AAR adds no extra R package.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.startsWith("res/") && main) {
                        write(dir.resolve(n), fixValues(n, zip.getInputStream(e).readAllBytes()));
                    } else if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        byte[] jar = zip.getInputStream(e).readAllBytes();
                        // A main AAR's jars go to target/classes, and any other AAR's jars go to
                        // target/test-classes.
                        usesR |= unjar(jar, main ? classes : testClasses);
                    }
                }
            }
            if (main && Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
            // Each package is listed once, and aapt makes an R source for each.
            if (main && pkg != null && usesR && !packages.contains(pkg)) packages.add(pkg);
        }
        Path gen = work.resolve("r-gen");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m puts each R.java under its package's folders inside -J, and -F names the resource
        // package that aapt writes.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen.toString(), "-F", target.resolve("app.ap_").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's R class comes from the committed R.java, whose ids public.xml pinned, so only
        // library R sources are kept. This throws if aapt wrote no app R.java.
        Files.delete(gen.resolve("net/selvalin/genyou/R.java"));
        List<File> rFiles;
        try (Stream<Path> s = Files.walk(gen)) {
            rFiles = s.filter(f -> f.toString().endsWith("R.java")).map(Path::toFile).collect(Collectors.toList());
        }
        for (File f : rFiles) Files.writeString(f.toPath(), restoreLStar(Files.readString(f.toPath())));
        javax.tools.JavaCompiler javac = javax.tools.ToolProvider.getSystemJavaCompiler();
        try (javax.tools.StandardJavaFileManager fm = javac.getStandardFileManager(null, null, null)) {
            if (!javac.getTask(null, fm, null, List.of("-d", classes.toString(), "-nowarn"), null, fm.getJavaFileObjectsFromFiles(rFiles)).call())
                throw new IllegalStateException("R compilation failed");
        }
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        write(config, ("android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("app.ap_") + "\n"
                + "android_custom_package=net.selvalin.genyou\n").getBytes(StandardCharsets.UTF_8));
    }

    static Set<String> names(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    /** Extracts a jar into a class folder; tells whether its classes read an R class. */
    static boolean unjar(byte[] jar, Path out) throws IOException {
        boolean usesR = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                byte[] data = in.readAllBytes();
                // ISO-8859-1 maps each byte to one char, so the search sees the bytes as stored,
                // such as those of a class naming a/b/R$id.
                usesR |= e.getName().endsWith(".class") && new String(data, StandardCharsets.ISO_8859_1).contains("/R$");
                write(out.resolve(e.getName()), data);
            }
        }
        return usesR;
    }

    /** aapt v1 reads neither <id name=".."/> nor attributes newer than its framework (android:lStar). */
    static byte[] fixValues(String name, byte[] data) {
        if (!name.startsWith("res/values")) return data;
        // <id name="x"/> becomes <item type="id" name="x"/>, and an empty android:lStar attr
        // declaration is removed.
        String s = new String(data, StandardCharsets.UTF_8)
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Puts android:lStar (0x0101064c) back into ColorStateListItem, which androidx.core reads. */
    static String restoreLStar(String r) {
        Matcher m = Pattern.compile("int\\[\\] ColorStateListItem\\s*=\\s*\\{([^}]*)\\}").matcher(r);
        if (!m.find() || r.contains("ColorStateListItem_android_lStar")) return r;
        List<String> old = Arrays.stream(m.group(1).split(",")).map(String::trim).filter(x -> !x.isEmpty()).collect(Collectors.toList());
        List<String> ids = new ArrayList<>(old);
        ids.add("0x0101064c");
        // Styleable arrays keep ids in ascending order and the index fields point into them, so
        // lStar goes in by value. For example, 0x01010001 and 0x7f010002 at indices 0 and 1 become
        // 0x01010001, 0x0101064c, 0x7f010002, which moves the second to index 2 and gives lStar
        // index 1.
        ids.sort(Comparator.comparingLong(x -> Long.decode(x)));
        StringBuilder out = new StringBuilder(r.substring(0, m.start(1))).append(String.join(", ", ids)).append(r, m.end(1), r.length());
        // Each ColorStateListItem_ index is looked up in the old list and replaced by that value's
        // position in the new list.
        Matcher f = Pattern.compile("(int ColorStateListItem_(\\w+)\\s*=\\s*)(\\d+);").matcher(out.toString());
        StringBuilder fixed = new StringBuilder();
        while (f.find()) f.appendReplacement(fixed, f.group(1) + ids.indexOf(old.get(Integer.parseInt(f.group(3)))) + ";");
        f.appendTail(fixed);
        int at = fixed.indexOf("public static final int[] ColorStateListItem");
        return fixed.insert(at, "public static final int ColorStateListItem_android_lStar = " + ids.indexOf("0x0101064c") + ";\n    ").toString();
    }

    /** Gives the app's resources the ids of the committed R.java. */
    static void writePublicXml(Path rJava, Path res) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        String type = null;
        Set<String> present = new HashSet<>();
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The folder name up to its first dash gives the type, and the file name up to its
                // first dot gives the name, so drawable-hdpi/ic.9.png gives drawable/ic.
                String dir = f.getParent().getFileName().toString().split("-")[0], file = f.getFileName().toString();
                if (!dir.equals("values")) present.add(dir + "/" + file.substring(0, file.indexOf('.')));
                else {
                    // Only string, color, style and item-with-type tags are read, and dots become
                    // underscores to match R's fields, so style Theme.App gives style/Theme_App.
                    Matcher m = Pattern.compile("<(string|color|style|item type=\"(\\w+)\")\\s+name=\"([^\"]+)\"").matcher(Files.readString(f));
                    while (m.find()) present.add((m.group(2) != null ? m.group(2) : m.group(1)) + "/" + m.group(3).replace('.', '_'));
                }
            }
        }
        // A class line sets the current type, and each int field after it is listed only if that
        // type and name were found in app-res.
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            Matcher v = Pattern.compile("public static int (\\w+) = (\\d+);").matcher(line);
            if (c.find()) type = c.group(1);
            else if (v.find() && present.contains(type + "/" + v.group(1))) {
                // Style names get their dots back, and the decimal id is written as eight hex
                // digits, so 2130706433 gives id=0x7f000001.
                String name = type.equals("style") ? v.group(1).replace('_', '.') : v.group(1);
                xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, Long.parseLong(v.group(2))));
            }
        }
        write(res.resolve("values/public.xml"), xml.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    static void write(Path f, byte[] data) throws IOException {
        Files.createDirectories(f.getParent());
        Files.write(f, data);
    }

    static void copyTree(Path from, Path to) throws IOException {
        deleteTree(to);
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) write(to.resolve(from.relativize(f).toString()), Files.readAllBytes(f));
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts every path before its parent folder, which sorts first as its
            // prefix, so each folder is empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
