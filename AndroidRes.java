/*
 * Prepares Android resources for a plain Java build, with main running the steps in a fixed order:
 * wipe old output, stage the app's res and manifest, unpack each AAR, rewrite the staged XML,
 * build a small include APK, then link and trim the generated sources. All rewrites edit copies
 * under target/android, never src/main. fixForAaptV1 needs every staged res directory at once,
 * since macros defined in any of them are substituted into all of them, and it hands files using
 * the aapt namespace to extractInlineResources. copyTree and the AAR loop share NEW_API_DIR, and
 * both aapt calls go through run, which throws on a non-zero exit.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Android resource step of the Maven build (exec-maven-plugin, generate-sources), run as
 * {@code java AndroidRes.java <basedir> <package> <minSdk> <targetSdk>} after maven-dependency-plugin copied every
 * AAR to target/aar/.
 * <ol>
 *   <li>each AAR's classes.jar and libs/*.jar are unpacked into target/classes (Maven puts no AAR on a class path);
 *   <li>each AAR's res/ is copied to target/android/&lt;aar&gt;/res and rewritten where Debian's aapt (v1) cannot read
 *       what the Android Gradle plugin's aapt2 can;
 *   <li>aapt links app + library resources into target/resources.ap_ and writes R.java for the app package and every
 *       library package into target/generated-sources/r;
 *   <li>Robolectric's build-system file com/android/tools/test_config.properties is written to target/test-classes.
 * </ol>
 * Needs Debian packages aapt and android-framework-res.
 */
public class AndroidRes {
    /**
     * Given to the link with -I so framework resources and android: attributes resolve;
     * android-ext.apk follows as a second -I for the attributes this file lacks.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"; // API 29
    /** android: attributes newer than API 29 that AAR styleables declare; ids from android.R.attr (android-all 35). */
    static final Map<String, String> NEWER_ANDROID_ATTRS = Map.of("lStar", "0x01010647");
    static final String AAPT_NS = "http://schemas.android.com/aapt";
    /**
     * Matches a folder name with a -v qualifier of exactly two digits from 30 to 99 that ends the
     * name or is followed by '-': values-v31 and values-night-v33 match, while drawable-v21,
     * values-v3 and values-v310 do not. Matching folders are skipped whole, for the app and for
     * every AAR.
     */
    static final Pattern NEW_API_DIR = Pattern.compile(".*-v([3-9][0-9])(-.*)?");

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        String pkg = args[1], minSdk = args[2], targetSdk = args[3];
        Path target = base.resolve("target"), classes = target.resolve("classes"), work = target.resolve("android");
        Path gen = target.resolve("generated-sources/r");
        // The staging tree is wiped because the copies below call Files.copy without
        // REPLACE_EXISTING and would throw FileAlreadyExistsException on a rerun; gen loses R.java
        // files of packages no longer linked. target/classes is only created, so jar contents
        // overwrite it in place.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(classes);

        // 1 + 2: the app's res (first: it overrides the libraries'), then every AAR
        List<Path> resDirs = new ArrayList<>();
        Path appRes = work.resolve("app/res");
        copyTree(base.resolve("src/main/res"), appRes);
        // aapt v1 needs package= in the manifest (AGP 7+ projects may keep it only as 'namespace' in Gradle)
        Path manifest = work.resolve("app/AndroidManifest.xml");
        String mf = Files.readString(base.resolve("src/main/AndroidManifest.xml")).replace("${applicationId}", pkg);
        // The package attribute is added only when the manifest start tag has none, right after
        // '<manifest': '<manifest xmlns:android=...>' becomes '<manifest package="<pkg>"
        // xmlns:android=...>'.
        if (!Pattern.compile("<manifest\\b[^>]*\\bpackage=").matcher(mf).find()) mf = mf.replaceFirst("<manifest\\b", "<manifest package=\"" + pkg + "\"");
        Files.writeString(manifest, mf);
        resDirs.add(appRes);
        // TreeSet keeps library packages sorted and unique, so two AARs declaring the same package
        // add it once and the argument is the same on every run.
        Set<String> packages = new TreeSet<>();
        List<Path> aars;
        // Sorting by file name fixes the order of the -S arguments and of jar unpacking, where a
        // class present in two AARs ends up as the later AAR's copy.
        try (Stream<Path> s = Files.list(target.resolve("aar"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path res = work.resolve(name).resolve("res");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/") && !NEW_API_DIR.matcher(n.split("/")[1]).matches()) {
                        Path out = res.resolve(n.substring(4));
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out); }
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (pm.find()) packages.add(pm.group(1));
                    }
                }
            }
            // An AAR with no res entries, or only v30+ ones, never gets a staging folder and is
            // not passed to aapt.
            if (Files.isDirectory(res)) resDirs.add(res);
        }
        fixForAaptV1(resDirs);

        // extra "android" package with the attributes API 29 lacks, so library styleables that use them link
        Path ext = work.resolve("android-ext");
        Files.createDirectories(ext.resolve("res/values"));
        Files.writeString(ext.resolve("AndroidManifest.xml"), "<manifest package=\"android\"/>\n");
        StringBuilder attrs = new StringBuilder("<resources>\n");
        // Each map entry yields a float attr plus a public entry pinning its id, e.g. lStar gives
        // <attr name="lStar" format="float"/> and <public type="attr" name="lStar"
        // id="0x01010647"/>.
        NEWER_ANDROID_ATTRS.forEach((a, id) -> attrs.append("  <attr name=\"").append(a).append("\" format=\"float\"/>\n")
                .append("  <public type=\"attr\" name=\"").append(a).append("\" id=\"").append(id).append("\"/>\n"));
        Files.writeString(ext.resolve("res/values/attrs.xml"), attrs.append("</resources>\n"));
        run(List.of("aapt", "package", "-f", "-x", "-M", ext.resolve("AndroidManifest.xml").toString(),
                "-S", ext.resolve("res").toString(), "-F", ext.resolve("android-ext.apk").toString()));

        // 3: aapt link
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(),
                "-I", FRAMEWORK, "-I", ext.resolve("android-ext.apk").toString(),
                "--min-sdk-version", minSdk, "--target-sdk-version", targetSdk,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // Library packages are joined with ':', e.g. {a.b, c.d} becomes a.b:c.d; the flag is left
        // out when no library manifest declared a package.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        run(cmd);
        // aapt writes one full R.java per package, mostly javadoc (~2.5 MB each): strip comments, javac is much faster
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path r : s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList()))
                Files.writeString(r, Files.readString(r).replaceAll("(?s)/\\*.*?\\*/\\s*", ""));
        }

        // 4: Robolectric's test_config.properties (what the Android Gradle plugin writes for unit tests)
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // The entries name the staged manifest and res rather than src/main, and every path is
        // absolute since base was made absolute; the assets path is written even when that folder
        // does not exist.
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
                + "android_merged_resources=" + appRes + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + pkg + "\n");
    }

    /** Rewrites what aapt2 accepts and aapt v1 rejects. */
    static void fixForAaptV1(List<Path> resDirs) throws Exception {
        // One map for all directories, filled in resDirs order, so a macro name defined twice
        // keeps the last definition read.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> xmls = new ArrayList<>();
        for (Path r : resDirs) try (Stream<Path> s = Files.walk(r)) { s.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add); }
        for (Path p : xmls) {
            if (!p.getParent().getFileName().toString().startsWith("values")) continue;
            String s = Files.readString(p), o = s;
            Matcher m = macro.matcher(s);
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
            s = macro.matcher(s).replaceAll("");                      // <macro> (aapt2 only)
            s = s.replaceAll("<id\\s+name=", "<item type=\"id\" name=");  // <id name=".."/>
            // Only dimen values ending in % are rewritten: <dimen name="w">30%</dimen> becomes
            // <item name="w" type="dimen">30%</item>, while a value like 16dp stays a dimen.
            s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>"); // 30%
            // Removes the format attribute from each attr tag named android:..., e.g. <attr
            // name="android:textColor" format="color"/> keeps only its name; quoteReplacement
            // stops a dollar sign or backslash in the tag from being read as a group reference.
            s = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(s)   // android: attrs re-declared
                    .replaceAll(r -> Matcher.quoteReplacement(r.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
            if (!s.equals(o)) Files.writeString(p, s);
        }
        for (Path p : xmls) {
            String s = Files.readString(p), o = s;
            if (s.contains("@macro/")) {
                Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
                // An @macro/ reference with no collected definition is left exactly as written.
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                s = m.appendTail(sb).toString();
            }
            // Outside values folders each "@id/ becomes "@+id/, e.g.
            // android:layout_below="@id/title" becomes "@+id/title"; only references that open a
            // double-quoted value change.
            if (!p.getParent().getFileName().toString().startsWith("values"))
                s = s.replace("\"@id/", "\"@+id/");                 // forward references to ids
            // Saved before the aapt check because extractInlineResources parses the file from
            // disk, not this string.
            if (!s.equals(o)) Files.writeString(p, s);
            if (s.contains(AAPT_NS)) extractInlineResources(p);
        }
    }

    /** aapt2's {@code <aapt:attr name="android:drawable"><vector/></aapt:attr>}: move the child to its own file. */
    static void extractInlineResources(Path file) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(file.toFile());
        Element root = doc.getDocumentElement();
        NodeList list = doc.getElementsByTagNameNS(AAPT_NS, "attr");
        List<Element> attrs = new ArrayList<>();
        // Copied out of the live NodeList, which would shift as elements are removed.
        for (int i = 0; i < list.getLength(); i++) attrs.add((Element) list.item(i));
        // Innermost first means a nested aapt:attr is already turned into a reference when its
        // enclosing child is imported, so no extracted file contains an aapt:attr.
        Collections.reverse(attrs); // innermost first
        String baseName = file.getFileName().toString().replaceFirst("\\.xml$", "");
        // The type is the folder name before its first '-', so ic.xml in drawable-anydpi yields
        // ic__0.xml, ic__1.xml and so on, referenced as @drawable/ic__0, numbered in
        // innermost-first order.
        String type = file.getParent().getFileName().toString().split("-")[0];
        int n = 0;
        for (Element a : attrs) {
            Element child = null;
            for (Node c = a.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) { child = (Element) c; break; }
            String newName = baseName + "__" + n++;
            Document d = f.newDocumentBuilder().newDocument();
            Element newRoot = (Element) d.importNode(child, true);
            NamedNodeMap ra = root.getAttributes();
            // Only xmlns declarations on the source root are copied, without the aapt one, so
            // prefixes such as android: still resolve in the new file.
            for (int i = 0; i < ra.getLength(); i++) {
                Attr at = (Attr) ra.item(i);
                if (at.getName().startsWith("xmlns:") && !at.getValue().equals(AAPT_NS)) newRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", at.getName(), at.getValue());
            }
            d.appendChild(newRoot);
            write(d, file.resolveSibling(newName + ".xml"));
            String attrName = a.getAttribute("name");
            String prefix = attrName.contains(":") ? attrName.substring(0, attrName.indexOf(':')) : null;
            Element parent = (Element) a.getParentNode();
            // The prefix of a name like android:drawable is resolved on the root element, and the
            // reference is set on the aapt:attr's parent before the aapt:attr is removed.
            parent.setAttributeNS(prefix == null ? null : root.lookupNamespaceURI(prefix), attrName, "@" + type + "/" + newName);
            parent.removeChild(a);
        }
        write(doc, file);
    }

    static void write(Document d, Path out) throws Exception {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(d), new StreamResult(out.toFile()));
    }

    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path rel = from.relativize(p);
                // Only the first segment below the source is tested, so a v30+ folder is skipped
                // with everything inside; Files.walk lists folders before their contents, so each
                // target folder exists before its files are copied.
                if (rel.getNameCount() > 0 && NEW_API_DIR.matcher(rel.getName(0).toString()).matches()) continue;
                Path out = to.resolve(rel.toString());
                if (Files.isDirectory(p)) Files.createDirectories(out); else Files.copy(p, out);
            }
        }
    }

    static void unjar(InputStream in, Path dir) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dir.resolve(e.getName()).normalize();
            // An entry whose normalized path falls outside dir, e.g. ../x.class, is skipped.
            if (!out.startsWith(dir)) continue;
            Files.createDirectories(out.getParent());
            // Files.copy reads the stream only to the end of the current entry; REPLACE_EXISTING
            // lets a later jar overwrite a file that an earlier jar or run left.
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void run(List<String> cmd) throws Exception {
        // Merging stderr into stdout lets one reader drain all output, and reading to end of
        // stream before waitFor keeps aapt from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // aapt warns once per use of the extra "android" attributes (ids past API 29's table): not worth printing
            for (String l; (l = r.readLine()) != null; ) if (!l.contains("is beyond type entryCount")) System.out.println(l);
        }
        if (p.waitFor() != 0) throw new IllegalStateException("failed (" + p.exitValue() + "): " + String.join(" ", cmd));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order sorts a child path before its parent, e.g. a/b/c before a/b before a, so
        // each folder is empty when deleted.
        try (Stream<Path> s = Files.walk(p)) { for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q); }
    }
}
