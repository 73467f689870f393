// Build step run by the pom (antrun, generate-sources): unpacks every AAR dependency into <aarDir>/<name>,
// jetifies the ones built on the pre-AndroidX support library (material-dialogs 0.9.6.0 and its
// materialprogressbar 1.4.2) with the served
// jetifier-processor, rewrites <id name="x"/> in the AARs' values as <item type="id" name="x"/> for Debian's
// aapt, extracts each classes.jar (and libs/*.jar) into <classesDir> so that javac, kotlinc and the tests see
// them, and writes <aarDir>/aars.properties with the res folders and packages for the aapt run.
// Usage: java -cp <jetifier> Aars.java <aarDir> <classesDir> <dependency files, path-separated>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
    public static void main(String[] args) throws IOException {
        File aarDir = new File(args[0]), classesDir = new File(args[1]);
        StringBuilder res = new StringBuilder(), packages = new StringBuilder();
        for (String path : args[2].split(File.pathSeparator)) {
            File aar = new File(path);
            if (!aar.getName().endsWith(".aar")) continue;
            File dir = new File(aarDir, aar.getName().replace(".aar", ""));
            if (!dir.isDirectory()) {
                if (path.contains("afollestad") || path.contains("materialprogressbar")) {
                    File jetified = new File(aarDir, "jetified-" + aar.getName());
                    Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                            false, false, false, false, false, null)
                            .transform2(Collections.singleton(new FileMapping(aar, jetified)), true, false);
                    aar = jetified;
                }
                unzip(new FileInputStream(aar), dir);
                rewriteIds(new File(dir, "res"));
                for (File jar : jars(dir)) unzip(new FileInputStream(jar), classesDir);
            }
            if (new File(dir, "res").isDirectory()) res.append(" -S ").append(new File(dir, "res"));
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(new File(dir, "AndroidManifest.xml")));
            if (m.find()) packages.append(packages.length() == 0 ? "" : ":").append(m.group(1));
        }
        Properties props = new Properties();
        props.setProperty("aar.res", res.toString().trim());
        props.setProperty("aar.packages", packages.toString());
        try (OutputStream out = new FileOutputStream(new File(aarDir, "aars.properties"))) {
            props.store(out, null);
        }
    }

    static List<File> jars(File dir) {
        List<File> jars = new ArrayList<>(List.of(new File(dir, "classes.jar")));
        File[] libs = new File(dir, "libs").listFiles((d, n) -> n.endsWith(".jar"));
        if (libs != null) jars.addAll(Arrays.asList(libs));
        jars.removeIf(f -> !f.isFile());
        return jars;
    }

    static void rewriteIds(File res) throws IOException {
        File[] values = res.listFiles((d, n) -> n.startsWith("values"));
        if (values == null) return;
        for (File folder : values) {
            for (File xml : folder.listFiles((d, n) -> n.endsWith(".xml"))) {
                String text = read(xml);
                String fixed = text.replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                if (!fixed.equals(text)) Files.writeString(xml.toPath(), fixed);
            }
        }
    }

    static String read(File file) throws IOException {
        return file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
    }

    static void unzip(InputStream in, File dest) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Path target = dest.toPath().resolve(e.getName());
                Files.createDirectories(target.getParent());
                Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
