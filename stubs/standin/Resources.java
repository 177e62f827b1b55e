// Stand-in helper: finds resources on the class path (part of the host stand-in, not real code).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

public final class Resources {
    private Resources() {}

    /** Every resource on java.class.path whose path matches the regex, sorted by path (first entry wins). */
    public static Map<String, URL> find(String regex) {
        Pattern p = Pattern.compile(regex);
        Map<String, URL> out = new TreeMap<>();
        Set<Path> seen = new HashSet<>();
        for (String e : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!e.isEmpty()) scan(Path.of(e).toAbsolutePath().normalize(), p, out, seen);
        }
        return out;
    }

    private static void scan(Path entry, Pattern p, Map<String, URL> out, Set<Path> seen) {
        if (!seen.add(entry)) return;
        try {
            if (Files.isDirectory(entry)) {
                try (Stream<Path> files = Files.walk(entry)) {
                    for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                        String rel = entry.relativize(f).toString().replace(File.separatorChar, '/');
                        if (p.matcher(rel).matches()) out.putIfAbsent(rel, f.toUri().toURL());
                    }
                }
            } else if (Files.isRegularFile(entry)) {
                try (JarFile jar = new JarFile(entry.toFile())) {
                    for (Enumeration<? extends ZipEntry> en = jar.entries(); en.hasMoreElements(); ) {
                        ZipEntry z = en.nextElement();
                        if (!z.isDirectory() && p.matcher(z.getName()).matches())
                            out.putIfAbsent(z.getName(), jarUrl(entry, z.getName()));
                    }
                    // A manifest-only jar (as test runners use) lists the real class path.
                    Manifest mf = jar.getManifest();
                    String cp = mf == null ? null : mf.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
                    if (cp != null) {
                        for (String ref : cp.trim().split("\\s+")) {
                            if (ref.isEmpty()) continue;
                            URI u = entry.toUri().resolve(ref);
                            if ("file".equals(u.getScheme())) scan(Path.of(u).normalize(), p, out, seen);
                        }
                    }
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot read class path entry " + entry, ex);
        }
    }

    private static URL jarUrl(Path jar, String name) throws MalformedURLException {
        return URI.create("jar:" + jar.toUri() + "!/" + name).toURL();
    }
}
