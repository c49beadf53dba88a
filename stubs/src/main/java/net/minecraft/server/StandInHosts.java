// What the stand-in loaders' hosts share besides the game (StandInGame); not an outside API itself.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * What the loaders' hosts share besides the game: starting a host once per process, and (for the
 * loaders that read a mods.toml) finding the mods and their {@code @Mod} classes on the class path.
 */
public final class StandInHosts {
    private StandInHosts() {
    }

    /**
     * A host that starts once per process: later starts return the same host, and a start that
     * failed fails again (the loader's state is not undone).
     */
    public static final class Once<H> {
        private final String name;
        private final String tempPrefix;
        private final BiFunction<Path, String, H> make;
        private H instance;
        private Throwable failure;
        private String closed;

        /**
         * {@code name} names the host in messages ("The stand-in host"); {@code tempPrefix} names
         * the temporary game folder of {@link #start()}; {@code make} makes the host from its
         * game folder (absolute, normalized) and user name.
         */
        public Once(String name, String tempPrefix, BiFunction<Path, String, H> make) {
            this.name = name;
            this.tempPrefix = tempPrefix;
            this.make = make;
        }

        /** Starts once per process (a fresh temporary game folder, user "Player"). */
        public synchronized H start() {
            if (instance == null && failure == null) {
                try {
                    return start(Files.createTempDirectory(tempPrefix), "Player");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return start(null, null);
        }

        /** Starts once per process with the given game folder and user; later calls return the same host. */
        public synchronized H start(Path gameDir, String userName) {
            if (failure != null) throw new IllegalStateException(name + " failed to start earlier", failure);
            if (closed != null) throw new IllegalStateException(closed);
            if (instance == null) {
                try {
                    instance = make.apply(gameDir.toAbsolutePath().normalize(), userName);
                } catch (RuntimeException | Error e) {
                    failure = e;
                    throw e;
                }
            }
            return instance;
        }

        /** Whether a start was tried, or starts were closed. */
        public synchronized boolean used() {
            return instance != null || failure != null || closed != null;
        }

        /** No start is allowed any more in this process; each one fails with {@code reason}. */
        public synchronized void close(String reason) {
            closed = reason;
        }
    }

    /**
     * For each {@code tomlPath} (a mods.toml) on the loader's class path, in class-path order: each
     * of its {@code [[mods]]} entries, as its plain key = "value" pairs, with the classes beside it
     * (in its folder or jar) whose bytes name the {@code @Mod} annotation {@code modDescriptor}, sorted.
     */
    public static void forEachMod(ClassLoader loader, String tomlPath, String modDescriptor,
            BiConsumer<Map<String, String>, List<String>> action) {
        try {
            Enumeration<URL> tomls = loader.getResources(tomlPath);
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                List<String> classes = modClasses(toml, modDescriptor);
                for (Map<String, String> info : readMods(toml)) action.accept(info, classes);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The [[mods]] entries of a mods.toml, each as its plain key = "value" pairs. */
    private static List<Map<String, String>> readMods(URL toml) throws IOException {
        List<Map<String, String>> found = new ArrayList<>();
        Pattern pair = Pattern.compile("^\\s*(\\w+)\\s*=\\s*\"(.*)\"\\s*$");
        Map<String, String> current = null;
        String text;
        try (InputStream in = toml.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String line : text.split("\\R")) {
            if (line.trim().startsWith("[")) {
                current = line.trim().equals("[[mods]]") ? new LinkedHashMap<>() : null;
                if (current != null) found.add(current);
                continue;
            }
            Matcher matcher = pair.matcher(line);
            if (current != null && matcher.matches()) current.put(matcher.group(1), matcher.group(2));
        }
        return found;
    }

    /** The classes beside the mods.toml (in its folder or jar) whose bytes name the {@code @Mod} annotation. */
    private static List<String> modClasses(URL toml, String modDescriptor) throws IOException {
        List<String> names = new ArrayList<>();
        byte[] marker = modDescriptor.getBytes(StandardCharsets.UTF_8);
        if ("jar".equals(toml.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) toml.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        if (contains(in.readAllBytes(), marker)) names.add(className(entry.getName()));
                    }
                }
            }
        } else {
            Path root;
            try {
                root = Path.of(toml.toURI()).getParent().getParent();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    if (contains(Files.readAllBytes(file), marker)) {
                        names.add(className(root.relativize(file).toString().replace(File.separatorChar, '/')));
                    }
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    private static boolean contains(byte[] bytes, byte[] marker) {
        outer:
        for (int i = 0; i <= bytes.length - marker.length; i++) {
            for (int j = 0; j < marker.length; j++) {
                if (bytes[i + j] != marker[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
