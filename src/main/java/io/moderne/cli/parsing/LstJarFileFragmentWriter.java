/*
 * Collects the autodetected source files and writes them into a new jar under the output
 * directory, one entry per file. The manifest records the provenance type, both versions and the
 * file count. Each entry is JSON holding the printed source and the file's markers plus one
 * LstProvenance marker, which a call creates fresh with a new id and the current instant and
 * shares across all its entries.
 */
package io.moderne.cli.parsing;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.marker.Marker;

/**
 * Writes an LST fragment: one jar with an entry per source file at its source path. No served
 * package serializes OpenRewrite trees of every language, and writing one would outgrow this
 * class's callers, so an entry holds the file's printed LST and its markers as JSON (a
 * JavaSourceSet without its classpath types).
 */
@RequiredArgsConstructor
public class LstJarFileFragmentWriter {
    /**
     * With FAIL_ON_EMPTY_BEANS off, markers without serializable properties are written as empty
     * objects instead of failing; the mixin drops JavaSourceSet's type fields from the JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .addMixIn(JavaSourceSet.class, WithoutTypes.class);

    private final String cliVersion;
    private final String astWriteVersion;
    private final LstProvenance.Type type;

    @SneakyThrows
    public Path write(Autodetections autodetections, Path rootDir, Path outputDir) {
        LstProvenance provenance = new LstProvenance(Tree.randomId(), type, cliVersion, astWriteVersion, Instant.now());
        List<SourceFile> sourceFiles = autodetections.getSourceFiles();
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue("Lst-Provenance-Type", type.name());
        attributes.putValue("Cli-Version", cliVersion);
        attributes.putValue("Ast-Write-Version", astWriteVersion);
        attributes.putValue("Source-File-Count", String.valueOf(sourceFiles.size()));

        Files.createDirectories(outputDir);
        // createTempFile picks a new lst-*.jar name on each call, so repeated writes into one
        // directory do not replace each other.
        Path jar = Files.createTempFile(outputDir, "lst-", ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            for (SourceFile sourceFile : sourceFiles) {
                // The entry name is the file's source path, so the jar mirrors the layout under
                // the root, for example lib/A.java.
                out.putNextEntry(new JarEntry(sourceFile.getSourcePath().toString()));
                // printAll turns the tree back into source text; the provenance is added to the
                // markers written here, and the result of add is used only for this entry.
                out.write(MAPPER.writeValueAsBytes(new Entry(sourceFile.printAll(), sourceFile.getMarkers().add(provenance).getMarkers())));
                out.closeEntry();
            }
        }
        return jar;
    }

    private record Entry(String lst, List<Marker> markers) {
    }

    @JsonIgnoreProperties({"classpath", "gavToTypes", "typeFactory"})
    private interface WithoutTypes {
    }
}
