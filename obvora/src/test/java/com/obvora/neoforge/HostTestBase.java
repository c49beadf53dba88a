package com.obvora.neoforge;

import net.neoforged.fml.loading.StandInHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/** Tests on the NeoForge stand-in host: it starts once (per test JVM), and each test ends with a fresh server. */
abstract class HostTestBase {
    static StandInHost host;

    @BeforeAll
    static void start() {
        host = StandInHost.start();
    }

    @AfterEach
    void freshServer() {
        host.restartServer();
    }
}
