/*
 * Runs the build-bazel command end to end on a small Bazel workspace written into a temporary
 * directory, and checks BuildBazel.CompilationInfo directly. Each test first points user.home at
 * that directory so the configuration directory lands there, then runs the command through
 * ModJavaRunner and inspects the single jar it writes with BuildTest's helpers.
 */
package io.moderne.cli.modjava.commands;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs stubs/bazel, which the build puts on the PATH.
 */
class BuildBazelTest {
    @TempDir
    Path dir;
    Path workspace;

    @BeforeEach
    void workspace() throws Exception {
        // ConfigurationDirectory reads this property on every call, so setting it here moves all
        // configuration under the temporary directory.
        System.setProperty("user.home", dir.toString());
        workspace = Files.createDirectories(dir.resolve("workspace"));
        Path lib = Files.createDirectories(workspace.resolve("lib"));
        Files.writeString(workspace.resolve("WORKSPACE"), "");
        // A java_library with two sources, one resource and javacopts for source and target 11,
        // which the first test expects back as sourceCompatibility and targetCompatibility.
        Files.writeString(lib.resolve("BUILD"), "java_library(\n    name = \"lib\",\n    srcs = [\"A.java\", \"B.java\"],\n" +
                "    resources = [\"app.properties\"],\n    javacopts = [\"-source\", \"11\", \"-target\", \"11\"],\n)\n");
        Files.writeString(lib.resolve("A.java"), "package lib;\n\nclass A {\n    B b;\n}\n");
        Files.writeString(lib.resolve("B.java"), "package lib;\n\nclass B {\n}\n");
        Files.writeString(lib.resolve("app.properties"), "greeting=hello\n");
    }

    @Test
    void buildsTheRule() throws Exception {
        ModJavaRunner.execute("build-bazel", workspace.toString(), workspace.toString(), "//lib:lib", "--output-dir", dir.resolve("out").toString());

        assertThat(workspace.resolve(".moderne")).doesNotExist();
        try (JarFile jar = BuildTest.onlyJar(dir.resolve("out"))) {
            // Only the manifest and the three files the rule names are expected, at their
            // workspace-relative paths.
            assertThat(jar.stream().map(JarEntry::getName)).containsExactlyInAnyOrder("META-INF/MANIFEST.MF", "lib/A.java", "lib/B.java", "lib/app.properties");
            assertThat(BuildTest.entry(jar, "lib/A.java")).contains("\"sourceCompatibility\":\"11\",\"targetCompatibility\":\"11\"",
                    "\"type\":\"Bazel\"", "\"projectName\":\"//lib:lib\"", "marker.JavaSourceSet", "\"name\":\"java_library\"");
        }
    }

    @Test
    void buildsAKotlinRule() throws Exception {
        // Replaces the setup's BUILD file with a Kotlin rule; the check on C.kt only asks that
        // Kotlin style detection added its marker.
        Files.writeString(workspace.resolve("lib/BUILD"), "kt_jvm_library(name = \"lib\", srcs = [\"C.kt\"]\n)\n");
        Files.writeString(workspace.resolve("lib/C.kt"), "package lib\n\nclass C\n");
        ModJavaRunner.execute("build-bazel", workspace.toString(), workspace.toString(), "//lib:lib", "--output-dir", dir.resolve("out").toString());
        try (JarFile jar = BuildTest.onlyJar(dir.resolve("out"))) {
            assertThat(BuildTest.entry(jar, "lib/C.kt")).contains("org.openrewrite.kotlin.style");
        }
    }

    @Test
    void bazelFailureReachesTheProgressBar() throws Exception {
        // The missing target makes bazel exit with code 1, and the failure must arrive as a
        // progress bar message, with no .moderne directory left behind.
        assertThat(ModJavaRunner.execute("build-bazel", workspace.toString(), workspace.toString(), "//lib:missing", "--output-dir", dir.toString()))
                .anyMatch(message -> message.startsWith("remote exception") && message.contains("returned exit code 1"));
        assertThat(workspace.resolve(".moderne")).doesNotExist();
    }

    @Test
    void compilationInfoRules() {
        // Paths under external/ are dropped from both sources and resources; getOption answers the
        // value after the first occurrence of a flag, 11 for -source, and null for -target, which
        // ends the list with no value.
        BuildBazel.CompilationInfo info = new BuildBazel.CompilationInfo(List.of(Path.of("lib/A.java"), Path.of("external/dep/B.java")),
                List.of(Path.of("external/dep/b.properties")), null, List.of("-source", "11", "-source", "17", "-target"), "//lib:lib", "java_library");
        assertThat(info.sourcePaths()).containsExactly(Path.of("lib/A.java"));
        assertThat(info.resourcePaths()).isEmpty();
        assertThat(info.getOption("-source")).isEqualTo("11");
        assertThat(info.getOption("-target")).isNull();
    }
}
