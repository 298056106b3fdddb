package net.calvolor.ssproxy;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets the plugin started on an empty folder.
 */
abstract class ProxyTest {

    @TempDir
    Path folder;
    ProxyRun proxy;

    @BeforeEach
    void start() throws Exception {
        proxy = new ProxyRun(folder);
    }

    @AfterEach
    void stop() {
        proxy.close();
    }
}
