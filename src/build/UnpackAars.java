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
        String classpath = args.length > 1 ? args[0] : "";
        Path out = Paths.get(args[args.length - 1]);
        Files.createDirectories(out);
        Path stamp = out.resolve(".aars");
        if (Files.exists(stamp) && Files.readString(stamp).equals(classpath)) return;
        // package -> type -> name -> value, in R.txt order
        Map<String, Map<String, Map<String, String>>> rs = new TreeMap<>();
        int[] nextId = {0x7f000001};
        for (String aar : classpath.split(File.pathSeparator)) {
            if (aar.isEmpty()) continue;
            String pkg = null;
            String rtxt = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { copyJar(in, out); }
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (pm.find()) pkg = pm.group(1);
                    } else if (n.equals("R.txt")) {
                        rtxt = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            if (pkg == null || rtxt == null) continue;
            Map<String, Map<String, String>> types = rs.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : rtxt.split("\n")) {
                String[] p = line.trim().split(" ", 4);
                if (p.length < 4) continue;
                String value = p[0].equals("int") && !p[1].equals("styleable")
                        ? String.format("0x%08x", nextId[0]++) : p[3];
                types.computeIfAbsent(p[1], k -> new LinkedHashMap<>()).putIfAbsent(p[2] + "\t" + p[0], value);
            }
        }
        Path src = Files.createTempDirectory("aar-r");
        List<String> files = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, String>>> pkg : rs.entrySet()) {
            StringBuilder b = new StringBuilder("package " + pkg.getKey() + ";\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> type : pkg.getValue().entrySet()) {
                b.append("  public static final class ").append(type.getKey()).append(" {\n");
                for (Map.Entry<String, String> f : type.getValue().entrySet()) {
                    String[] nameKind = f.getKey().split("\t");
                    String javaType = nameKind[1].equals("int[]") ? "int[]" : "int";
                    String value = f.getValue().replace("{", javaType.equals("int[]") ? "{" : "").replace("}", "");
                    if (javaType.equals("int[]")) value = "new int[] " + value + "}";
                    b.append("    public static ").append(javaType).append(' ').append(nameKind[0])
                            .append(" = ").append(value).append(";\n");
                }
                b.append("  }\n");
            }
            b.append("}\n");
            Path file = src.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, b);
            files.add(file.toString());
        }
        if (!files.isEmpty()) {
            List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", out.toString()));
            javac.addAll(files);
            int rc = ToolProvider.getSystemJavaCompiler().run(null, null, System.err, javac.toArray(new String[0]));
            if (rc != 0) throw new IllegalStateException("R classes did not compile");
        }
        Files.writeString(stamp, classpath);
    }

    private static void copyJar(InputStream jar, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/") && !n.endsWith(".kotlin_module")) continue;
            Path target = out.resolve(n).normalize();
            if (!target.startsWith(out)) continue;
            Files.createDirectories(target.getParent());
            Files.copy(zin, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
