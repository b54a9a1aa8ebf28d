package me.bellaren.tGGPunish;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.paper.StandInServer;

/**
 * Runs the plug-in on the stand-in server in a test's temporary folder and collects what it prints.
 */
final class TestServer implements AutoCloseable {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final StandInServer server;
    private final File dataFolder;

    /**
     * The extra YAML is appended to the shipped config.yml; a top-level key given again replaces
     * the shipped section.
     */
    TestServer(Path folder, String extraConfig) throws IOException {
        this.dataFolder = folder.resolve("plugins/TGGPunish").toFile();
        if (!extraConfig.isEmpty()) {
            Files.createDirectories(dataFolder.toPath());
            try (InputStream in = TestServer.class.getClassLoader().getResourceAsStream("config.yml")) {
                String shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                Files.writeString(dataFolder.toPath().resolve("config.yml"), shipped + "\n" + extraConfig);
            }
        }
        this.server = new StandInServer(folder.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        server.start();
    }

    TestServer(Path folder) throws IOException {
        this(folder, "");
    }

    /**
     * Runs the typed lines and returns what was printed meanwhile.
     */
    String run(String... lines) {
        int from = output().length();
        for (String line : lines) {
            server.execute(line);
        }
        return output().substring(from);
    }

    String output() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    File dataFolder() {
        return dataFolder;
    }

    static void has(Object text, String... parts) {
        String out = untagged(text);
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing \"" + part + "\" in:\n" + out);
        }
    }

    static void lacks(String out, String... parts) {
        String shown = untagged(out);
        for (String part : parts) {
            assertFalse(shown.contains(part), () -> "unexpected \"" + part + "\" in:\n" + shown);
        }
    }

    /**
     * The plug-in's name, which its legacy messages carry after the receiver and its GUI titles
     * before the list's name, is left out of assertions.
     */
    private static String untagged(Object text) {
        return text.toString().replaceAll("(?m)^(\\[\\w+]) \\[\\w+Punish] ", "$1 ")
                .replaceAll("opened inventory: \\w+Punish - ", "opened inventory: ");
    }

    static long count(String out, String part) {
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Override
    public void close() {
        server.stop();
    }
}
