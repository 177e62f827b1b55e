/*
 * Starts a server without Spore and checks two things: the startup warnings written to stderr, and
 * that every way of making a Nexus is refused. Stderr is copied into a buffer only while
 * StandinServer.start runs, and the original stream is restored in a finally block even if the
 * start throws.
 */
package com.solvario;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandinServer;

/** Started without the Spore stand-in: registries are per JVM, so this is a class of its own. */
class NoSporeTest {
    @Test // Jobs 3, 5, 15 without Spore
    void withoutSporeSummonRefusedAndStartWarns(@TempDir Path dir) {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Each byte goes both to the buffer and to the original stream, so output still shows
        // while it is captured. Both write methods lock the same stream object.
        System.setErr(new PrintStream(new OutputStream() {
            @Override public synchronized void write(int b) { log.write(b); err.write(b); }
            @Override public synchronized void write(byte[] b, int o, int n) { log.write(b, o, n); err.write(b, o, n); }
        }, true));
        StandinServer s;
        try {
            s = StandinServer.start(dir, 12345, "Steve", false);
        } finally {
            System.setErr(err);
        }
        String l = log.toString();
        assertTrue(l.contains("[Solvario] integration: spore=NO marker=NO scent=NO"), l);
        // (?s) lets .* cross the line breaks of the captured log.
        assertTrue(l.matches("(?s).*\\[Solvario\\] band palettes: \\d+ unknown block id\\(s\\), they will be skipped: spore:.*"), l);
        assertTrue(l.contains("[Solvario] tier1Pool: 11 unknown entity id(s), they will be skipped: spore:inf_human, "), l);
        assertFalse(l.contains("calamityPool:"), "an empty pool has nothing unknown");
        assertFalse(l.contains("some Spore components missing"), "only said when Spore itself is there");
        assertEquals(List.of("Spore is not installed: a Nexus cannot exist without it"), s.run("solvario summon"));
        assertEquals(List.of("Spore is not installed: a Nexus cannot exist without it"), s.run("solvario summon 5 ~ 5"));
        // A refused summon leaves no Nexus, no forced chunk and no spawn count. The direct
        // NexusManager.summon call returns null as well.
        assertTrue(NexusManager.findAll(s.server().overworld()).isEmpty());
        assertTrue(s.server().overworld().getForcedChunks().isEmpty());
        assertNull(NexusManager.summon(s.server().overworld(), 0, 0));
        assertEquals(0, NexusSavedData.get(s.server().overworld()).totalEverSpawned);
        assertEquals(List.of("Spore registered no block tags; the built-in fallback lists are in use"), s.run("solvario debug tags"));
        s.stop();
    }
}
