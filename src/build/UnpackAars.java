// Build helper: puts the classes of each AAR on the class path (Maven puts no AAR there) and gives each AAR's
// package an R class made from its R.txt (AARs ship none). Ids are made-up unique values; styleable entries
// keep their R.txt values, because they are indices into their arrays. Kotlin module files stay, so that
// top-level extensions (core-ktx) resolve.
// Usage: java src/build/UnpackAars.java <aar class path> <classes folder>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class UnpackAars {
    public static void main(String[] args) throws Exception {
        // With a single argument, that argument is the output folder and the class path is empty.
        // Nothing is unpacked, and only the stamp and the output folder are written.
        String classpath = args.length > 1 ? args[0] : "";
        Path out = Paths.get(args[args.length - 1]);
        Files.createDirectories(out);
        Path stamp = out.resolve(".aars");
        // The stamp holds the class path of the last run that reached its end, since it is written
        // only as the final step. A run that throws leaves the stamp unchanged, so the next call
        // repeats the work.
        if (Files.exists(stamp) && Files.readString(stamp).equals(classpath)) return;
        // package -> type -> name -> value, in R.txt order
        Map<String, Map<String, Map<String, String>>> rClasses = new TreeMap<>();
        // One counter spans all AARs in class path order. The first three plain int lines met get
        // 0x7f000001, 0x7f000002 and 0x7f000003, even across packages.
        int[] nextId = {0x7f000001};
        for (String aar : classpath.split(File.pathSeparator)) {
            if (aar.isEmpty()) continue;
            String pkg = null;
            String rtxt = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // All jars unpack into the same folder in entry order, so a later class file
                    // with the same path replaces an earlier one.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(entry)) { copyJar(in, out); }
                    } else if (name.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher packageMatch = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (packageMatch.find()) pkg = packageMatch.group(1);
                    } else if (name.equals("R.txt")) {
                        rtxt = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            // An AAR lacking a manifest package or an R.txt still adds its classes but gets no R
            // class.
            if (pkg == null || rtxt == null) continue;
            Map<String, Map<String, String>> types = rClasses.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : rtxt.split("\n")) {
                // The limit of 4 keeps an array value with spaces in one field. For example,
                // "int[] styleable Foo { 0x7f010001, 0x7f010002 }" splits into kind, type, name
                // and the braced list.
                String[] fields = line.trim().split(" ", 4);
                if (fields.length < 4) continue;
                // The counter also advances for a duplicate that putIfAbsent then discards.
                String value = fields[0].equals("int") && !fields[1].equals("styleable")
                        ? String.format("0x%08x", nextId[0]++) : fields[3];
                // The tab joins name and kind so the writer can split them again. The first entry
                // for a name and kind within a package and type wins.
                types.computeIfAbsent(fields[1], k -> new LinkedHashMap<>()).putIfAbsent(fields[2] + "\t" + fields[0], value);
            }
        }
        Path src = Files.createTempDirectory("aar-r");
        List<String> files = new ArrayList<>();
        // Packages and types come out sorted, while fields keep their R.txt order.
        for (Map.Entry<String, Map<String, Map<String, String>>> pkg : rClasses.entrySet()) {
            StringBuilder source = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> type : pkg.getValue().entrySet()) {
                source.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (Map.Entry<String, String> f : type.getValue().entrySet()) {
                    String[] nameKind = f.getKey().split("\t");
                    String javaType = nameKind[1].equals("int[]") ? "int[]" : "int";
                    // For int[] the opening brace stays and the closing one goes, then is
                    // re-added, so "{ 0x1, 0x2 }" becomes "new int[] { 0x1, 0x2 }". For int both
                    // braces are stripped.
                    String value = f.getValue().replace("{", javaType.equals("int[]") ? "{" : "").replace("}", "");
                    if (javaType.equals("int[]")) value = "new int[] " + value + "}";
                    source.append("    public static ").append(javaType).append(' ').append(nameKind[0])
                            .append(" = ").append(value).append(";\n");
                }
                source.append("  }\n");
            }
            source.append("}\n");
            Path file = src.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, source);
            files.add(file.toString());
        }
        if (!files.isEmpty()) {
            List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
            javac.addAll(files);
            // Diagnostics go to System.err, and classes compile straight into the output folder
            // beside the unpacked ones.
            int rc = ToolProvider.getSystemJavaCompiler().run(null, null, System.err, javac.toArray(new String[0]));
            if (rc != 0) throw new IllegalStateException("R classes did not compile");
        }
        Files.writeString(stamp, classpath);
    }

    private static void copyJar(InputStream jar, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Since && binds tighter than ||, this skips directories and any META-INF entry other
            // than service files and .kotlin_module files.
            if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/") && !n.endsWith(".kotlin_module")) continue;
            Path target = out.resolve(n).normalize();
            // Entries whose normalized path falls outside the output folder are skipped.
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            // Copying from the zip stream reads only up to the end of the current entry.
            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
