package net.calvolor.ssproxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.velocity.StandInProxy;

/**
 * The real plugin, started by the stand-in proxy on a folder as the proxy starts it. run() feeds
 * console and player lines and returns what the players and the console received meanwhile.
 */
final class ProxyRun implements AutoCloseable {
    final Path data;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInProxy proxy;

    ProxyRun(Path folder) throws Exception {
        data = folder.resolve("plugins").resolve("ssproxy");
        proxy = new StandInProxy(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        proxy.load(Ssproxy.class.getClassLoader());
        proxy.start();
    }

    String run(String... lines) {
        int mark = output().length();
        for (String line : lines) {
            proxy.handle(line);
        }
        return output().substring(mark);
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    String file(String name) throws IOException {
        return Files.readString(data.resolve(name));
    }

    /**
     * Replaces text in one of the plugin's files, as an admin editing it would.
     */
    void edit(String name, String from, String to) throws IOException {
        Files.writeString(data.resolve(name), file(name).replace(from, to));
    }

    @Override
    public void close() {
        proxy.stop();
    }
}
