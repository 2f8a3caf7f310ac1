// Rewrites the pre-AndroidX (android.support) names an unpacked AAR uses to their AndroidX names, in its
// classes.jar and in its res XML, as Android's jetifier does in a Gradle build. Only the names listed
// below are known; any other android.support name is reported and the AAR left unchanged. Names of classes
// the jar holds itself (AndroidX core keeps some android.support.v4 classes) stay as they are, and an AAR
// with nothing to rename is not touched.
// Usage: java -cp asm.jar:asm-commons.jar Jetify.java <unpacked aar dir>
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * All state is static and shared by one run: main fills own before anything is mapped, and map()
 * adds to unknown and sets renamed for the jar and the XML alike, and main reads both only after
 * the two passes.
 */
public class Jetify {
    /** Old name, new name; a name ending in "/" maps a whole package. */
    static final String[][] MAP = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
        {"android/support/v4/content/res/ResourcesCompat", "androidx/core/content/res/ResourcesCompat"},
        {"android/support/v4/graphics/drawable/DrawableCompat", "androidx/core/graphics/drawable/DrawableCompat"},
        {"android/support/v4/util/ArrayMap", "androidx/collection/ArrayMap"},
        {"android/support/v4/util/SimpleArrayMap", "androidx/collection/SimpleArrayMap"},
        {"android/support/v7/widget/AppCompatEditText", "androidx/appcompat/widget/AppCompatEditText"},
        {"android/support/v7/widget/AppCompatCheckBox", "androidx/appcompat/widget/AppCompatCheckBox"},
        {"android/support/v7/widget/AppCompatRadioButton", "androidx/appcompat/widget/AppCompatRadioButton"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager"},
        {"android/support/v7/widget/GridLayoutManager", "androidx/recyclerview/widget/GridLayoutManager"},
        {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
        {"android/support/v4/app/FragmentManager", "androidx/fragment/app/FragmentManager"},
        {"android/support/v4/app/FragmentPagerAdapter", "androidx/fragment/app/FragmentPagerAdapter"},
        {"android/support/v4/view/GestureDetectorCompat", "androidx/core/view/GestureDetectorCompat"},
        {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v7/app/AppCompatActivity", "androidx/appcompat/app/AppCompatActivity"},
        {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
        {"android/support/v4/view/ViewPropertyAnimatorCompat", "androidx/core/view/ViewPropertyAnimatorCompat"},
        {"android/support/v4/view/ViewPropertyAnimatorListener", "androidx/core/view/ViewPropertyAnimatorListener"},
        {"android/support/v4/view/ViewPropertyAnimatorListenerAdapter", "androidx/core/view/ViewPropertyAnimatorListenerAdapter"},
        {"android/support/v4/view/ViewPropertyAnimatorUpdateListener", "androidx/core/view/ViewPropertyAnimatorUpdateListener"},
        {"android/support/v4/widget/DrawerLayout", "androidx/drawerlayout/widget/DrawerLayout"},
        {"android/support/v7/graphics/drawable/DrawerArrowDrawable", "androidx/appcompat/graphics/drawable/DrawerArrowDrawable"},
        {"android/support/v7/view/SupportMenuInflater", "androidx/appcompat/view/SupportMenuInflater"},
        {"android/support/v7/view/menu/", "androidx/appcompat/view/menu/"},
        {"android/support/v7/widget/CardView", "androidx/cardview/widget/CardView"},
        {"android/support/v7/widget/ListPopupWindow", "androidx/appcompat/widget/ListPopupWindow"},
    };

    /**
     * Sorted and free of duplicates, so the error message lists each unmapped name once, in order.
     */
    static final Set<String> unknown = new TreeSet<>();
    /**
     * Internal names (slash form, no .class suffix) of every class in classes.jar; a name found
     * here is never renamed.
     */
    static final Set<String> own = new HashSet<>();
    /**
     * Becomes true the first time map() returns a changed name; main leaves the AAR as it is when
     * it stays false.
     */
    static boolean renamed;

    /**
     * Takes and returns slash-separated internal names; the XML pass converts dotted names to this
     * form before calling it.
     */
    static String map(String name) {
        if (own.contains(name)) {
            return name;
        }
        for (String[] m : MAP) {
            String from = m[0];
            // E.g. android/support/v7/widget/RecyclerView$ViewHolder matches the RecyclerView
            // entry by its "$" and keeps its tail, giving
            // androidx/recyclerview/widget/RecyclerView$ViewHolder;
            // android/support/annotation/NonNull matches the package entry and becomes
            // androidx/annotation/NonNull.
            if (from.endsWith("/") ? name.startsWith(from) : name.equals(from) || name.startsWith(from + "$")) {
                renamed = true;
                return m[1] + name.substring(from.length());
            }
        }
        // Names outside android/support pass through silently; only support names with no entry
        // are recorded.
        if (name.startsWith("android/support/")) {
            unknown.add(name);
        }
        return name;
    }

    public static void main(String[] args) throws IOException {
        Path aar = Paths.get(args[0]);
        Path jar = aar.resolve("classes.jar");
        Path newJar = aar.resolve("classes.jar.jetified");
        // ClassRemapper hands each internal type name it meets in a class, including those inside
        // descriptors and signatures, to this method, which delegates to the static map.
        Remapper remapper = new Remapper() {
            @Override
            public String map(String internalName) {
                return Jetify.map(internalName);
            }
        };
        // First pass: collect the jar's own class names before any class is rewritten, so a
        // reference to a class stored later in the jar is already recognised.
        try (ZipFile in = new ZipFile(jar.toFile())) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                if (name.endsWith(".class")) {
                    // Strips the suffix so the entry path equals the internal name, e.g.
                    // a/b/C$D.class gives a/b/C$D.
                    own.add(name.substring(0, name.length() - ".class".length()));
                }
            }
        }
        // Second pass writes every entry, rewritten or copied as is, to classes.jar.jetified
        // beside the original, which is only replaced at the end.
        try (ZipFile in = new ZipFile(jar.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(newJar))) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                byte[] bytes;
                try (InputStream s = in.getInputStream(entry)) {
                    bytes = s.readAllBytes();
                }
                if (entry.getName().endsWith(".class")) {
                    // With flags 0 on both writer and reader nothing is recomputed: stack map
                    // frames and max stack and locals pass through, with their type names
                    // remapped.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                // A fresh entry carrying only the name, so the old entry's time and compression
                // settings are not kept.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
                out.closeEntry();
            }
        }

        // Views named in layouts, e.g. <android.support.v7.widget.RecyclerView>.
        List<Path> xmls = new ArrayList<>();
        // An AAR without a res directory simply has no XML to rewrite.
        Path res = aar.resolve("res");
        if (Files.isDirectory(res)) {
            try (Stream<Path> files = Files.walk(res)) {
                files.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add);
            }
        }
        List<String[]> texts = new ArrayList<>();
        for (Path xml : xmls) {
            String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
            // A dotted name is mapped via its slash form: android.support.v7.widget.RecyclerView
            // becomes android/support/v7/widget/RecyclerView, maps to
            // androidx/recyclerview/widget/RecyclerView, and is written back as
            // androidx.recyclerview.widget.RecyclerView.
            Matcher m = Pattern.compile("android\\.support\\.[A-Za-z0-9_.$]+").matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                // quoteReplacement keeps a "$" of a nested class name from being read as a group
                // reference.
                m.appendReplacement(sb, Matcher.quoteReplacement(map(m.group().replace('.', '/')).replace('/', '.')));
            }
            m.appendTail(sb);
            String changed = sb.toString();
            // Changed text is held in memory, not written, so an AAR that fails the unknown check
            // below has neither its jar nor its XML touched.
            if (!changed.equals(text)) {
                texts.add(new String[] {xml.toString(), changed});
            }
        }

        // Unknown names from the jar and the XML alike abort: the side jar is deleted and the
        // process exits with status 1.
        if (!unknown.isEmpty()) {
            Files.delete(newJar);
            System.err.println("Jetify: " + aar + " uses android.support names with no AndroidX name here: " + unknown);
            System.exit(1);
        }
        // XML text only changes when map() renames something, so when renamed is false texts is
        // empty and nothing needs writing.
        if (!renamed) {
            Files.delete(newJar);
            return;
        }
        // The jar is replaced before the XML files are rewritten in place.
        Files.move(newJar, jar, StandardCopyOption.REPLACE_EXISTING);
        for (String[] t : texts) {
            Files.write(Paths.get(t[0]), t[1].getBytes(StandardCharsets.UTF_8));
        }
    }
}
