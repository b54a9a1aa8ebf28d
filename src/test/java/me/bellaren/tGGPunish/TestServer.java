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
        for (String part : parts) {
            assertTrue(text.toString().contains(part), () -> "missing \"" + part + "\" in:\n" + text);
        }
    }

    static void lacks(String out, String... parts) {
        for (String part : parts) {
            assertFalse(out.contains(part), () -> "unexpected \"" + part + "\" in:\n" + out);
        }
    }

    static long count(String out, String part) {
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Override
    public void close() {
        server.stop();
    }
}
