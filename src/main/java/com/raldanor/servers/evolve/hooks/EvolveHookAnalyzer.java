package com.raldanor.servers.evolve.hooks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

public final class EvolveHookAnalyzer {
    public enum ResolutionStatus {
        RESOLVED_PREFERRED,
        RESOLVED_SIGNATURE,
        MISSING,
        AMBIGUOUS,
        OWNER_MISSING
    }

    public record Resolution(EvolveHookCatalog.HookSpec spec,
                             ResolutionStatus status,
                             String name,
                             List<String> candidates,
                             String detail) {
        public Resolution {
            candidates = List.copyOf(candidates);
        }

        public boolean resolved() {
            return status == ResolutionStatus.RESOLVED_PREFERRED || status == ResolutionStatus.RESOLVED_SIGNATURE;
        }
    }

    public record Analysis(Path clientJar, String sha256, List<Resolution> resolutions) {
        public Analysis {
            resolutions = resolutions.stream().sorted(Comparator.comparing(r -> r.spec().key())).toList();
        }

        public boolean compatible() {
            return invalidRequiredHooks().isEmpty();
        }

        public List<Resolution> invalidRequiredHooks() {
            return resolutions.stream().filter(r -> r.spec().required()).filter(r -> !r.resolved()).toList();
        }

        public Map<String, String> resolvedNames() {
            Map<String, String> map = new LinkedHashMap<>();
            for (Resolution resolution : resolutions) {
                if (resolution.resolved()) {
                    map.put(resolution.spec().key(), resolution.name());
                }
            }
            return Map.copyOf(map);
        }
    }

    public static Analysis analyzeClient(Path clientJar) throws IOException {
        Path clientPath = clientJar.toAbsolutePath().normalize();
        if (!Files.isRegularFile(clientPath)) {
            throw new IOException("Evolve client jar does not exist: " + clientPath);
        }

        Map<String, ClassNode> classes = new LinkedHashMap<>();
        Set<String> owners = new TreeSet<>();
        for (EvolveHookCatalog.HookSpec spec : EvolveHookCatalog.getHooks()) {
            owners.add(spec.owner());
        }
        try (ZipFile zipFile = new ZipFile(clientPath.toFile())) {
            for (String owner : owners) {
                ZipEntry entry = zipFile.getEntry(owner + ".class");
                if (entry == null) {
                    continue;
                }
                try (InputStream input = zipFile.getInputStream(entry)) {
                    ClassNode classNode = new ClassNode();
                    new ClassReader(input).accept(classNode, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    classes.put(owner, classNode);
                }
            }
        }

        List<Resolution> resolutions = EvolveHookCatalog.getHooks().stream().map(spec -> {
            ClassNode classNode = classes.get(spec.owner());
            if (classNode == null) {
                return new Resolution(spec, ResolutionStatus.OWNER_MISSING, null, List.of(), "owner class is absent");
            }

            List<String> candidates = spec.kind() == EvolveHookCatalog.HookKind.FIELD
                    ? classNode.fields.stream()
                    .filter(field -> field.desc.equals(spec.descriptor()))
                    .filter(field -> matchesStaticFlag(field, spec))
                    .map(field -> field.name)
                    .distinct()
                    .sorted()
                    .toList()
                    : classNode.methods.stream()
                    .filter(method -> method.desc.equals(spec.descriptor()))
                    .map(method -> method.name)
                    .distinct()
                    .sorted()
                    .toList();

            boolean preferredExists = spec.kind() == EvolveHookCatalog.HookKind.FIELD
                    ? classNode.fields.stream().anyMatch(field -> field.name.equals(spec.preferredName())
                    && field.desc.equals(spec.descriptor())
                    && matchesStaticFlag(field, spec))
                    : classNode.methods.stream().anyMatch(method -> method.name.equals(spec.preferredName())
                    && method.desc.equals(spec.descriptor()));

            if (preferredExists) {
                return new Resolution(spec, ResolutionStatus.RESOLVED_PREFERRED, spec.preferredName(), candidates,
                        "preferred name and descriptor matched");
            }

            if ("profile.server-host".equals(spec.key())) {
                Set<String> contextualCandidates = new TreeSet<>();
                for (MethodNode method : classNode.methods) {
                    if (!"(I)Ljava/net/Socket;".equals(method.desc)) {
                        continue;
                    }
                    Iterator<AbstractInsnNode> iterator = method.instructions.iterator();
                    while (iterator.hasNext()) {
                        AbstractInsnNode instruction = iterator.next();
                        if (!(instruction instanceof FieldInsnNode field) || field.getOpcode() != Opcodes.GETSTATIC) {
                            continue;
                        }
                        if (classNode.name.equals(field.owner) && "Ljava/lang/String;".equals(field.desc)) {
                            contextualCandidates.add(field.name);
                        }
                    }
                }
                List<String> resolvedCandidates = List.copyOf(contextualCandidates);
                if (resolvedCandidates.size() == 1) {
                    return new Resolution(spec, ResolutionStatus.RESOLVED_SIGNATURE,
                            resolvedCandidates.get(0), resolvedCandidates,
                            "resolved from the socket method's static String field reference");
                }
                if (resolvedCandidates.size() > 1) {
                    return new Resolution(spec, ResolutionStatus.AMBIGUOUS, null, resolvedCandidates,
                            "socket method references multiple static String fields: " + resolvedCandidates);
                }
            }

            if (!spec.signatureFallback()) {
                String detail = candidates.isEmpty()
                        ? "preferred member and descriptor are absent"
                        : "preferred name changed; descriptor is not unique enough for automatic remapping";
                return new Resolution(spec, ResolutionStatus.MISSING, null, candidates, detail);
            }

            if (candidates.size() == 1) {
                return new Resolution(spec, ResolutionStatus.RESOLVED_SIGNATURE, candidates.get(0), candidates,
                        "resolved by unique descriptor");
            }
            if (candidates.isEmpty()) {
                return new Resolution(spec, ResolutionStatus.MISSING, null, List.of(),
                        "no member matches descriptor " + spec.descriptor());
            }
            return new Resolution(spec, ResolutionStatus.AMBIGUOUS, null, candidates,
                    "multiple members match descriptor: " + candidates);
        }).toList();

        return new Analysis(clientPath, sha256Hex(clientPath), resolutions);
    }

    public static Map<String, String> loadNameOverrides(Path path) throws IOException {
        if (path == null || !Files.isRegularFile(path)) {
            return Map.of();
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(path)) {
            properties.load(input);
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (EvolveHookCatalog.HookSpec spec : EvolveHookCatalog.getHooks()) {
            String value = properties.getProperty("hook." + spec.key() + ".name", "").trim();
            if (!value.isEmpty()) {
                out.put(spec.key(), value);
            }
        }
        return Map.copyOf(out);
    }

    public static void writeHookFile(Analysis analysis, Path hooksFile) throws IOException {
        Map<String, String> properties = new TreeMap<>();
        properties.put("client.compatible", Boolean.toString(analysis.compatible()));
        properties.put("client.sha256", analysis.sha256());
        properties.put("format.version", "1");
        for (Resolution resolution : analysis.resolutions()) {
            String prefix = "hook." + resolution.spec().key() + ".";
            properties.put(prefix + "descriptor", resolution.spec().descriptor());
            properties.put(prefix + "kind", resolution.spec().kind().name().toLowerCase());
            properties.put(prefix + "owner", resolution.spec().owner().replace('/', '.'));
            properties.put(prefix + "required", Boolean.toString(resolution.spec().required()));
            properties.put(prefix + "status", resolution.status().name().toLowerCase());
            if (resolution.name() != null) {
                properties.put(prefix + "name", resolution.name());
            }
            if (resolution.status() != ResolutionStatus.RESOLVED_PREFERRED && !resolution.candidates().isEmpty()) {
                properties.put(prefix + "candidates", String.join(",", resolution.candidates()));
            }
        }
        List<String> lines = new ArrayList<>();
        lines.add("# Generated by ./gradlew autoUpdateHooks. Do not edit hook names manually.");
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            lines.add(escapeProperty(entry.getKey()) + "=" + escapeProperty(entry.getValue()));
        }
        writeLines(hooksFile, lines);
    }

    public static void writeReport(Analysis analysis, Map<String, String> previousNames, Path report) throws IOException {
        List<String> lines = new ArrayList<>();
        lines.add("# Evolve hook update report");
        lines.add("");
        lines.add("- Client: `" + analysis.clientJar() + "`");
        lines.add("- SHA-256: `" + analysis.sha256() + "`");
        lines.add("- Required hooks valid: **" + analysis.compatible() + "**");
        lines.add("");
        lines.add("| Hook | Required | Status | Previous | Current | Change |");
        lines.add("|---|---:|---|---|---|---|");
        for (Resolution resolution : analysis.resolutions()) {
            String previous = previousNames.get(resolution.spec().key());
            String current = resolution.name();
            String change;
            if (!resolution.resolved()) {
                change = resolution.spec().required() ? "INVALID" : "unavailable";
            } else if (previous == null || previous.isBlank()) {
                change = "new baseline";
            } else if (previous.equals(current)) {
                change = "unchanged";
            } else {
                change = "changed";
            }
            lines.add("| `" + resolution.spec().key() + "` | "
                    + resolution.spec().required() + " | "
                    + resolution.status().name().toLowerCase() + " | `"
                    + orDash(previous) + "` | `" + orDash(current) + "` | " + change + " |");
        }

        List<Resolution> invalid = analysis.invalidRequiredHooks();
        if (!invalid.isEmpty()) {
            lines.add("");
            lines.add("## Invalid required hooks");
            lines.add("");
            for (Resolution resolution : invalid) {
                lines.add("- `" + resolution.spec().key() + "`: " + resolution.detail());
            }
        }
        List<Resolution> changed = analysis.resolutions().stream()
                .filter(Resolution::resolved)
                .filter(r -> previousNames.containsKey(r.spec().key()))
                .filter(r -> !previousNames.get(r.spec().key()).equals(r.name()))
                .toList();
        if (!changed.isEmpty()) {
            lines.add("");
            lines.add("## Renamed hooks");
            lines.add("");
            for (Resolution resolution : changed) {
                lines.add("- `" + resolution.spec().key() + "`: `"
                        + previousNames.get(resolution.spec().key()) + "` -> `" + resolution.name() + "`");
            }
        }
        writeLines(report, lines);
    }

    private static boolean matchesStaticFlag(FieldNode field, EvolveHookCatalog.HookSpec spec) {
        return !spec.staticMember() || (field.access & Opcodes.ACC_STATIC) != 0;
    }

    private static String sha256Hex(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().withUpperCase().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static String escapeProperty(String value) {
        return value.replace("\\", "\\\\")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("=", "\\=")
                .replace(":", "\\:");
    }

    private static String orDash(String value) {
        return value == null || value.isBlank() ? "-" : value;
    }

    private static void writeLines(Path target, List<String> lines) throws IOException {
        Path normalized = target.toAbsolutePath().normalize();
        Path parent = normalized.getParent();
        if (parent == null) {
            throw new IOException("Output file has no parent directory: " + normalized);
        }
        Files.createDirectories(parent);
        Path temp = Files.createTempFile(parent, normalized.getFileName().toString(), ".tmp");
        try {
            Files.write(temp, lines, StandardCharsets.UTF_8);
            try {
                Files.move(temp, normalized, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temp, normalized, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

}
