/*
 * Checks EvolveHookAnalyzer against a client jar generated with ASM, whose members match some
 * hooks by name, some by descriptor plus what a method body reads, and some twice. The analysis is
 * turned into a map from hook key to resolution. It is then written to a hooks file and loaded
 * back to prove the names round-trip. Finally it is rendered as a report that compares it against
 * earlier names.
 */
package com.raldanor.servers.evolve.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class EvolveHookAnalyzerTest {
    @TempDir
    Path dir;

    /** A client whose members match some hooks by name, some by descriptor and some twice. */
    private Path clientJar() throws Exception {
        // COMPUTE_MAXS makes ASM compute stack and local sizes itself, so the visitMaxs(0, 0) call
        // below carries no real sizes.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        // The class is abstract so the methods below can be declared without bodies.
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, "com/client/Client", null,
                "java/lang/Object", null);
        int publicStatic = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
        writer.visitField(publicStatic, "instance", "Lcom/client/Client;", null, null);
        writer.visitField(Opcodes.ACC_PUBLIC, "other", "Lcom/client/Client;", null, null);
        writer.visitField(publicStatic, "host", "Ljava/lang/String;", null, null);
        // host and motd share one descriptor; only host is read by connect.
        writer.visitField(publicStatic, "motd", "Ljava/lang/String;", null, null);
        MethodVisitor socket = writer.visitMethod(Opcodes.ACC_PUBLIC, "connect", "(I)Ljava/net/Socket;", null, null);
        socket.visitCode();
        // The body reads host, discards it and returns null; the GETSTATIC is what ties host to
        // the socket method.
        socket.visitFieldInsn(Opcodes.GETSTATIC, "com/client/Client", "host", "Ljava/lang/String;");
        socket.visitInsn(Opcodes.POP);
        socket.visitInsn(Opcodes.ACONST_NULL);
        socket.visitInsn(Opcodes.ARETURN);
        socket.visitMaxs(0, 0);
        socket.visitEnd();
        int publicAbstract = Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT;
        writer.visitMethod(publicAbstract, "getPlayers", "()Ljava/util/List;", null, null).visitEnd();
        // a and b share a descriptor, which the test expects to leave client.game-state ambiguous
        // with both as candidates.
        writer.visitMethod(publicAbstract, "a", "()Lnet/runelite/api/GameState;", null, null).visitEnd();
        writer.visitMethod(publicAbstract, "b", "()Lnet/runelite/api/GameState;", null, null).visitEnd();
        writer.visitMethod(publicAbstract, "c", "()I", null, null).visitEnd();
        writer.visitEnd();
        Path jar = dir.resolve("client.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("com/client/Client.class"));
            out.write(writer.toByteArray());
        }
        return jar;
    }

    @Test
    void resolvesEachHookAndRoundTripsThroughTheHooksFile() throws Exception {
        EvolveHookAnalyzer.Analysis analysis = EvolveHookAnalyzer.analyzeClient(clientJar());
        // Collectors.toMap throws on a duplicate key, so this also checks that each hook key has a
        // single resolution.
        Map<String, EvolveHookAnalyzer.Resolution> byKey = analysis.resolutions().stream()
                .collect(Collectors.toMap(r -> r.spec().key(), Function.identity()));

        EvolveHookAnalyzer.Resolution singleton = byKey.get("client.singleton");
        assertEquals(EvolveHookAnalyzer.ResolutionStatus.RESOLVED_PREFERRED, singleton.status());
        // Only the static field is a candidate; other, an instance field of the same type, is left
        // out.
        assertEquals(List.of("instance"), singleton.candidates());
        assertEquals(EvolveHookAnalyzer.ResolutionStatus.RESOLVED_PREFERRED, byKey.get("snapshot.players").status());
        EvolveHookAnalyzer.Resolution socket = byKey.get("profile.socket");
        assertEquals(EvolveHookAnalyzer.ResolutionStatus.RESOLVED_SIGNATURE, socket.status());
        assertEquals("connect", socket.name());
        // Two static String fields, but the socket method reads only one of them.
        EvolveHookAnalyzer.Resolution host = byKey.get("profile.server-host");
        assertEquals(EvolveHookAnalyzer.ResolutionStatus.RESOLVED_SIGNATURE, host.status());
        assertEquals("host", host.name());
        EvolveHookAnalyzer.Resolution state = byKey.get("client.game-state");
        assertEquals(EvolveHookAnalyzer.ResolutionStatus.AMBIGUOUS, state.status());
        assertEquals(List.of("a", "b"), state.candidates());
        // No descriptor fallback: a lone member of the same descriptor is not taken.
        EvolveHookAnalyzer.Resolution cycle = byKey.get("client.game-cycle");
        assertEquals(EvolveHookAnalyzer.ResolutionStatus.MISSING, cycle.status());
        assertEquals(List.of("c"), cycle.candidates());
        assertEquals(EvolveHookAnalyzer.ResolutionStatus.MISSING, byKey.get("snapshot.npcs").status());
        assertEquals(EvolveHookAnalyzer.ResolutionStatus.OWNER_MISSING, byKey.get("runelite.injector").status());
        assertFalse(analysis.compatible());
        assertTrue(analysis.invalidRequiredHooks().contains(state));

        Path hooks = dir.resolve("hooks/hooks.properties");
        // Only dir exists beforehand, so writeHookFile has to create the hooks directory itself.
        EvolveHookAnalyzer.writeHookFile(analysis, hooks);
        Map<String, String> names = EvolveHookAnalyzer.loadNameOverrides(hooks);
        // Loading the written file gives back exactly the analysis's resolvedNames.
        assertEquals(analysis.resolvedNames(), names);
        assertEquals("connect", names.get("profile.socket"));
        // An ambiguous hook still records its candidates in the file, comma-separated.
        assertTrue(Files.readString(hooks).contains("hook.client.game-state.candidates=a,b"));

        Path report = dir.resolve("hooks/hook-update.md");
        // The map holds previously known names: socket had a different one, players the same one,
        // and singleton none at all.
        EvolveHookAnalyzer.writeReport(analysis, Map.of("profile.socket", "openSocket", "snapshot.players", "getPlayers"), report);
        String text = Files.readString(report);
        // Each row shows key, a true column, status, previous name, new name and a verdict:
        // changed, unchanged, new baseline, or INVALID for the ambiguous hook, whose new name
        // shows as a dash.
        assertTrue(text.contains("| `profile.socket` | true | resolved_signature | `openSocket` | `connect` | changed |"), text);
        assertTrue(text.contains("| `snapshot.players` | true | resolved_preferred | `getPlayers` | `getPlayers` | unchanged |"));
        assertTrue(text.contains("| `client.singleton` | true | resolved_preferred | `-` | `instance` | new baseline |"));
        assertTrue(text.contains("| `client.game-state` | true | ambiguous | `-` | `-` | INVALID |"));
        assertTrue(text.contains("- `client.game-state`: multiple members match descriptor: [a, b]"));
        assertTrue(text.contains("- `profile.socket`: `openSocket` -> `connect`"));
        // A hooks file that does not exist loads as an empty map rather than failing.
        assertEquals(Map.of(), EvolveHookAnalyzer.loadNameOverrides(dir.resolve("absent.properties")));
    }
}
