// The Android steps of the Maven build (JDK only, run by exec-maven-plugin at generate-sources):
// unpacks the AAR dependencies' classes onto
// the class path, compiles the resources with Debian's aapt (app R, one R per library from its
// R.txt, the resource package Robolectric loads) and writes Robolectric's test_config.properties.
// Usage: java AndroidBuild.java <basedir> <target dir> <framework-res.apk>
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidBuild {
    static Path base, target;
    /**
     * Framework attribute names without the android: prefix; an android: attribute outside this
     * set is treated as unknown to aapt.
     */
    static Set<String> frameworkAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        String frameworkRes = args[2];

        // A missing or blank list file means no AARs.
        List<Path> mainAars = readList(target.resolve("aars-main.txt"));
        // Copied because readList may return an immutable list; an AAR on both lists is unpacked
        // once, into classes.
        List<Path> testAars = new ArrayList<>(readList(target.resolve("aars-test.txt")));
        testAars.removeAll(mainAars);
        Path aarDir = target.resolve("aar");
        List<Path> libRes = new ArrayList<>();
        // AARs sharing a manifest package pool their R.txt files and get one merged R class.
        Map<String, List<Path>> libRtxt = new TreeMap<>();
        for (Path aar : mainAars) {
            Path out = unpackAar(aar, aarDir, target.resolve("classes"));
            if (Files.isDirectory(out.resolve("res"))) libRes.add(out.resolve("res"));
            String pkg = manifestPackage(out.resolve("AndroidManifest.xml"));
            // Any library with res joins the aapt run, but only one with a manifest package and a
            // non-empty R.txt gets an R class.
            if (pkg != null && Files.exists(out.resolve("R.txt")) && Files.size(out.resolve("R.txt")) > 0)
                libRtxt.computeIfAbsent(pkg, k -> new ArrayList<>()).add(out.resolve("R.txt"));
        }
        for (Path aar : testAars) unpackAar(aar, aarDir, target.resolve("test-classes"));

        // Must precede fixLibraryRes, which checks android: attributes against frameworkAttrs.
        loadFrameworkAttrs(frameworkRes);
        for (Path res : libRes) fixLibraryRes(res);

        Path gen = target.resolve("generated-sources/r");
        Path symbols = target.resolve("r-symbols");
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        Path apk = target.resolve("resources.ap_");
        // -m places R.java under a per-package directory in -J; --output-text-symbols writes the
        // assigned ids to r-symbols/R.txt.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-crunch", "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes,
                "-J", gen.toString(), "-F", apk.toString(), "--output-text-symbols", symbols.toString(),
                "-S", base.resolve("src/main/res").toString()));
        // aapt lets the earlier -S directory win a clash, so the app's res, listed first,
        // overrides the libraries.
        for (Path res : libRes) { cmd.add("-S"); cmd.add(res.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero exit ends the build before library R classes are derived from r-symbols/R.txt.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Final ids keyed like drawable icon; the library R classes copy them so their constants
        // match resources.ap_.
        Map<String, String> values = readSymbols(symbols.resolve("R.txt"));
        for (Map.Entry<String, List<Path>> e : libRtxt.entrySet()) {
            // Skipped because aapt already wrote this package's R.java into gen at the same path.
            if (e.getKey().equals("com.quatevik.krakendoa")) continue;
            writeLibraryR(e.getKey(), e.getValue(), values, gen);
        }

        // Placed on the test class path; it names the manifest, the compiled resource APK and the
        // package of R.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=com.quatevik.krakendoa\n");
    }

    static List<Path> readList(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        String text = Files.readString(file).trim();
        if (text.isEmpty()) return List.of();
        // Trimming drops a trailing newline, so a.aar:b.aar on Linux gives exactly two paths.
        return Arrays.stream(text.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    /** Unpacks classes.jar and libs/*.jar into classesDir, and res, R.txt, the manifest into aarDir/<name>. */
    static Path unpackAar(Path aar, Path aarDir, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path out = aarDir.resolve(name);
        Path stamp = out.resolve(".done");
        // The .done stamp guards only the resource copy; jars are extracted again on every run,
        // overwriting earlier copies.
        boolean unpacked = Files.exists(stamp);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                String n = e.getName();
                // All jars are flattened into one directory, so a later jar's file replaces an
                // earlier one at the same path.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unpackJar(in, classesDir); }
                } else if (!unpacked && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                    Path f = out.resolve(n);
                    Files.createDirectories(f.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
        // Created even for an AAR with no res, R.txt or manifest, so the stamp can always be
        // written.
        Files.createDirectories(out);
        if (!unpacked) Files.writeString(stamp, "");
        return out;
    }

    static void unpackJar(InputStream jar, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // META-INF is skipped except .kotlin_module files, which Kotlin reads from the class
            // path to find top-level declarations.
            if (e.isDirectory() || (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module"))) continue;
            Path f = dir.resolve(n);
            Files.createDirectories(f.getParent());
            Files.copy(zin, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        // Takes the first package="..." in the raw text; no match gives null and no R class.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void loadFrameworkAttrs(String frameworkRes) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        Pattern attr = Pattern.compile("android:attr/([A-Za-z0-9_]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = attr.matcher(line);
                // From a spec resource line naming android:attr/textSize, the name textSize is
                // kept.
                if (line.contains("spec resource") && m.find()) frameworkAttrs.add(m.group(1));
            }
        }
        p.waitFor();
    }

    // aapt v1 knows the API 29 framework only: the copies of library resources are brought down to it.
    static void fixLibraryRes(Path res) throws Exception {
        // The stamp is written only after every file was rewritten, so a finished library is
        // skipped on later runs.
        Path done = res.resolveSibling(".fixed");
        if (Files.exists(done)) return;
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : files) {
            // Macros from all of the library's XML files go into one map, so a file may use a
            // macro defined in another.
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        int extracted = 0;
        for (Path f : files) {
            String text = Files.readString(f);
            text = text.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            // A reference is inlined only when followed by < or ", so macro a never rewrites part
            // of @macro/ab.
            for (Map.Entry<String, String> e : macros.entrySet()) text = text.replace("@macro/" + e.getKey() + "<", e.getValue() + "<").replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"");
            // Framework colors named system_ become the literal #FF808080 before parsing.
            text = text.replaceAll("@android:color/system_[a-z0-9_]+", "#FF808080");
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            for (Element el : elements(doc.getDocumentElement())) {
                // Walks backwards because removing an attribute shifts the indices after it.
                for (int i = el.getAttributes().getLength() - 1; i >= 0; i--) {
                    Attr a = (Attr) el.getAttributes().item(i);
                    // Outside values directories, @id/x becomes @+id/x, so the id is declared
                    // where it is used.
                    if ("http://schemas.android.com/apk/res/android".equals(a.getNamespaceURI())
                            && !frameworkAttrs.contains(a.getLocalName())) el.removeAttributeNode(a);
                    else if (!values && a.getValue().startsWith("@id/")) a.setValue("@+id/" + a.getValue().substring(4));
                }
                String tag = el.getTagName(), name = el.getAttribute("name");
                // A style item setting an unknown android: attribute is removed from its style.
                if (tag.equals("item") && name.startsWith("android:") && !frameworkAttrs.contains(name.substring(8))
                        && el.getParentNode() instanceof Element && ((Element) el.getParentNode()).getTagName().equals("style")) {
                    el.getParentNode().removeChild(el);
                } else if (tag.equals("attr") && name.startsWith("android:") && el.getParentNode() instanceof Element
                        && ((Element) el.getParentNode()).getTagName().equals("declare-styleable")) {
                    if (!frameworkAttrs.contains(name.substring(8))) {
                        // Keeps the styleable's field name (e.g. ColorStateListItem_android_lStar) on a local attr.
                        el.setAttribute("name", "android_" + name.substring(8));
                        if (!el.hasAttribute("format")) el.setAttribute("format", "float|integer|reference|color|dimension|boolean|string|enum|flags");
                    } else {
                        // A known framework attr loses its format, leaving a plain reference to
                        // the framework definition.
                        el.removeAttribute("format");
                    }
                } else if (tag.equals("id") && values) {
                    Element item = doc.createElement("item");
                    item.setAttribute("type", "id");
                    item.setAttribute("name", name);
                    el.getParentNode().replaceChild(item, el);
                } else if (tag.equals("dimen") && el.getTextContent().trim().endsWith("%")) {
                    Element item = doc.createElement("item");
                    item.setAttribute("type", "dimen");
                    item.setAttribute("format", "fraction");
                    item.setAttribute("name", name);
                    item.setTextContent(el.getTextContent());
                    el.getParentNode().replaceChild(item, el);
                } else if (tag.equals("aapt:attr")) {
                    // elements lists el first, so the first other entry is its first child
                    // element; an empty aapt:attr is left in place.
                    Element child = elements(el).stream().filter(c -> c != el).findFirst().orElse(null);
                    if (child == null) continue;
                    String dir = f.getParent().getFileName().toString();
                    String resName = f.getFileName().toString().replace(".xml", "") + "__aapt_" + (extracted++);
                    Document inner = dbf.newDocumentBuilder().newDocument();
                    // The android namespace declaration stays on the old root, so the new root is
                    // given one after the import.
                    inner.appendChild(inner.importNode(child, true));
                    ((Element) inner.getDocumentElement()).setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android");
                    write(inner, f.getParent().resolve(resName + ".xml"));
                    ((Element) el.getParentNode()).setAttribute(el.getAttribute("name"), "@" + dir.replaceAll("-.*", "") + "/" + resName);
                    el.getParentNode().removeChild(el);
                }
            }
            write(doc, f);
        }
        // Files extracted from aapt:attr may themselves carry unknown attributes: a second pass is cheap.
        Files.writeString(done, "");
        // A pass that extracted files clears the stamp and reruns over all files, new ones
        // included, until a pass extracts none.
        if (extracted > 0) { Files.delete(done); fixLibraryRes(res); }
    }

    /**
     * Root first, then descendants in document order, copied so that removing nodes during a loop
     * does not shift the live NodeList.
     */
    static List<Element> elements(Element root) {
        List<Element> out = new ArrayList<>();
        NodeList all = root.getElementsByTagName("*");
        out.add(root);
        for (int i = 0; i < all.getLength(); i++) out.add((Element) all.item(i));
        return out;
    }

    static void write(Document doc, Path f) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(doc), new StreamResult(f.toFile()));
    }

    static Map<String, String> readSymbols(Path rtxt) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // The line int drawable icon 0x7f020001 is stored as drawable icon → 0x7f020001. The
            // limit of 4 keeps an int[] value's braces and spaces whole, and shorter lines are
            // ignored.
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) values.put(parts[1] + " " + parts[2], parts[3]);
        }
        return values;
    }

    static void writeLibraryR(String pkg, List<Path> rtxts, Map<String, String> values, Path gen) throws IOException {
        Map<String, TreeMap<String, String>> types = new TreeMap<>();
        // A field named in several R.txt files of one package is kept once, with the last line
        // read winning.
        for (Path rtxt : rtxts) for (String line : Files.readAllLines(rtxt)) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 4) continue;
            boolean array = parts[0].equals("int[]");
            String value = values.get(parts[1] + " " + parts[2]);
            // A symbol this build did not assign gets 0, or an empty array for int[].
            if (value == null) value = array ? "{ }" : "0";
            // Styleable ints are indices into their array, so a missing one keeps the library's
            // own value instead of 0.
            if (parts[1].equals("styleable") && !array) value = values.getOrDefault(parts[1] + " " + parts[2], parts[3]);
            types.computeIfAbsent(parts[1], k -> new TreeMap<>()).put(parts[2], (array ? "int[] " : "int ") + parts[2] + " = " + value);
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, TreeMap<String, String>> t : types.entrySet()) {
            sb.append("  public static final class ").append(t.getKey()).append(" {\n");
            for (String field : t.getValue().values()) sb.append("    public static ").append(field).append(";\n");
            sb.append("  }\n");
        }
        sb.append("}\n");
        // Package a.b.c lands at a/b/c/R.java under gen.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.toString());
    }
}
