/*
 * Exercises the build command in process through ModJavaRunner and inspects the jar it writes to
 * an output directory. The first test builds a tiny Gradle project with a manifest file and checks
 * which files the jar holds, what one entry contains and the file count in its manifest. The
 * second passes a manifest path that does not exist and expects the failure to come back as a
 * remote exception message.
 */
package io.moderne.cli.modjava.commands;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class BuildTest {
    @TempDir
    Path dir;

    /**
     * Opens whichever file Files.list yields first, so the output directory must hold only the
     * built jar; an empty directory makes orElseThrow fail. The caller closes the returned jar.
     */
    static JarFile onlyJar(Path outputDir) throws Exception {
        try (var jars = Files.list(outputDir)) {
            return new JarFile(jars.findFirst().orElseThrow().toFile());
        }
    }

    static String entry(JarFile jar, String name) throws Exception {
        // Reads the whole entry into memory and decodes it with the platform default charset.
        return new String(jar.getInputStream(jar.getEntry(name)).readAllBytes());
    }

    @Test
    void leavesOutWhatTheManifestNames() throws Exception {
        Path root = Files.createDirectories(dir.resolve("project"));
        Files.writeString(root.resolve("build.gradle"), "plugins { id 'java' }\n");
        Files.writeString(root.resolve("settings.gradle"), "rootProject.name = 'project'\n");
        Files.writeString(root.resolve("Util.groovy"), "class Util {\n    def hi() { 'hi' }\n}\n");
        // The manifest names settings.gradle, and the assertions below expect exactly that file to
        // be missing from the jar while build.gradle and Util.groovy stay.
        Path manifest = Files.writeString(dir.resolve("manifest.txt"), "settings.gradle\n");

        ModJavaRunner.execute("build", root.toString(), manifest.toString(), "--output-dir", dir.resolve("out").toString());

        try (JarFile jar = onlyJar(dir.resolve("out"))) {
            assertThat(jar.stream().map(JarEntry::getName)).containsExactlyInAnyOrder("META-INF/MANIFEST.MF", "build.gradle", "Util.groovy");
            assertThat(entry(jar, "Util.groovy")).contains("class Util", "\"buildToolType\":\"Cli\"", "\"lstSerializerVersion\":\"8.89.0\"");
            // Two kept source files give a count of 2; META-INF/MANIFEST.MF is not counted.
            assertThat(jar.getManifest().getMainAttributes().getValue("Source-File-Count")).isEqualTo("2");
        }
    }

    @Test
    void missingManifestReachesTheProgressBar() throws Exception {
        assertThat(ModJavaRunner.execute("build", dir.toString(), dir.resolve("missing.txt").toString(), "--output-dir", dir.toString()))
                .anyMatch(message -> message.startsWith("remote exception") && message.contains("missing.txt"));
    }
}
