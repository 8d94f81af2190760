/*
 * Runs Bazel, or bazelisk when a file named `bazelisk` sits in `rootDir`, to build the rule with
 * an aspect that writes a `compilation_info.json` per target. It then walks `bazel-out` for those
 * files and parses each Java or Kotlin target's sources and resources with a parser of its own. It
 * adds Java version, build tool, project and source set markers and writes everything as one LST
 * jar fragment. The aspect file is copied into `.moderne` before the build and removed in a
 * `finally` block, so cleanup also happens when Bazel fails. Targets of any other kind are
 * skipped.
 */
package io.moderne.cli.modjava.commands;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import io.moderne.cli.ExecShell;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.internal.JavaTypeCache;
import org.openrewrite.java.marker.JavaProject;
import org.openrewrite.java.marker.JavaSourceSet;
import org.openrewrite.java.marker.JavaVersion;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.marker.BuildTool;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.marker.Markers;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingExecutionContextView;

import picocli.CommandLine;

/**
 * Builds an LST for a Bazel rule from the compilation info that a Bazel aspect
 * writes for each target of the build.
 */
@CommandLine.Command(name = "build-bazel")
@SuppressWarnings("unused")
public class BuildBazel extends ModJavaCommand {

    /**
     * Base directory handed to the parser for the parsed files; the paths themselves are resolved
     * against `rootDir`.
     */
    @CommandLine.Parameters(index = "0")
    Path repositoryRoot;

    /**
     * Bazel workspace in which the binary is run. Its directory name also names the `bazel-<name>`
     * output link walked after the build.
     */
    @CommandLine.Parameters(index = "1")
    Path rootDir;

    /**
     * Target label passed straight to `bazel build`.
     */
    @CommandLine.Parameters(index = "2")
    String rule;

    @CommandLine.Option(names = "--output-dir", required = true)
    Path outputDir;

    @Override
    @SneakyThrows
    public void doRun(ProgressBar progressBar) {
        // The aspect definition ships as a classpath resource and must be copied under the
        // workspace so the `//:.moderne/aspects.bzl` label can resolve.
        Path bazelAspects = ConfigurationDirectory.getClasspathResource("aspects.bzl");
        Path moderneDir = rootDir.resolve(".moderne");
        // Creation is tried only when the directory is absent, and a failed `mkdirs` stops the
        // command before Bazel runs.
        if (!Files.exists(moderneDir) && !moderneDir.toFile().mkdirs()) {
            throw new IOException("Unable to create directory " + moderneDir);
        }
        Path bazelAspectsFile = moderneDir.resolve("aspects.bzl");
        try {
            try {
                // `REPLACE_EXISTING` overwrites a copy left from an earlier run instead of
                // failing.
                Files.copy(bazelAspects, bazelAspectsFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException("Unable to copy the Bazel aspects file to disk.", e);
            }

            String binary = Files.exists(rootDir.resolve("bazelisk")) ? "bazelisk" : "bazel";
            ExecShell shell = new ExecShell(binary, rootDir)
                    .params("build", rule)
                    // apply the info aspect from the copied aspects file
                    .arg("--aspects", "//:.moderne/aspects.bzl%info_aspect")
                    .arg("--experimental_show_artifacts")
                    .arg("--experimental_check_output_files")
                    .arg("--output_groups", "+default,+jsons,+protos");
            // Output goes to the `--log` file from the base class. A non-zero exit stops the
            // command before any parsing.
            int result = shell.runAndLog(logFile);
            if (result != 0) {
                throw new RuntimeException("Bazel process (" + shell + ") in " + rootDir + " " +
                                           "returned exit code " + result);
            }
        } finally {
            if (bazelAspectsFile.toFile().exists()) {
                Files.delete(bazelAspectsFile);
            }

            // Remove the ".moderne" directory if nothing else is left in it.
            if (moderneDir.toFile().listFiles().length == 0) {
                Files.delete(moderneDir);
            }
        }

        // The outputs are reached through the `bazel-<workspace name>` link. For example,
        // `rootDir` `/work/app` gives `/work/app/bazel-app/bazel-out`. `FOLLOW_LINKS` makes the
        // walk descend through linked directories.
        var compilationInfoPaths = Files.walk(rootDir.resolve("bazel-" + rootDir.toFile().getName()).resolve("bazel-out"), FileVisitOption.FOLLOW_LINKS)
                .filter(Files::isRegularFile)
                .filter(path -> path.toString().endsWith("compilation_info.json"));

        Stream<SourceFile> sourceFiles;

        boolean java = false;
        boolean kotlin = false;
        // try-with-resources closes the directory walk. All JSON files are read into a list before
        // the loop starts.
        try (compilationInfoPaths) {
            sourceFiles = Stream.empty();
            for (CompilationInfo compilationInfo : compilationInfoPaths.map(CompilationInfo::read).collect(Collectors.toList())) {
                // The flags collect over all targets and later decide which language autodetection
                // is enabled. Skipped targets have both checks false, so they change nothing.
                java |= compilationInfo.isJava();
                kotlin |= compilationInfo.isKotlin();

                if (!compilationInfo.isJava() && !compilationInfo.isKotlin()) {
                    continue;
                }

                // one type cache per target, shared by the parser and the source set marker
                JavaTypeCache typeCache = new JavaTypeCache();
                // A target without a classpath entry in its JSON parses against an empty
                // classpath.
                List<Path> classpath = compilationInfo.compilationClasspath == null ? Collections.emptyList() : compilationInfo.compilationClasspath;
                // A new parser per target keeps each target's classpath and type cache separate
                // from the others.
                OmniParser parser = OmniParser.builder(
                                OmniParser.defaultResourceParsers(),
                                JavaParser.fromJavaVersion()
                                        .classpath(classpath)
                                        .typeCache(typeCache)
                                        .build(),
                                KotlinParser.builder()
                                        .classpath(classpath)
                                        .typeCache(typeCache)
                                        .build())
                        .onParse(progressBar::setMax)
                        .build();
                ParsingExecutionContextView pctx = ProgressExecutionContext.build(progressBar);

                // Appends this target's sources, then its resources, to the running stream. Each
                // path is resolved against `rootDir`, and every resulting file gets the markers of
                // the target it came from.
                sourceFiles = Stream.concat(sourceFiles,
                        Stream.concat(
                                        parser.parse(compilationInfo.sourcePaths().stream().map(rootDir::resolve).collect(Collectors.toList()), repositoryRoot, pctx),
                                        parser.parse(compilationInfo.resourcePaths().stream().map(rootDir::resolve).collect(Collectors.toList()), repositoryRoot, pctx))
                                .map(applyAstMappedMarkers(compilationInfo, typeCache)));
            }
        }

        // Resources are always enabled; Java and Kotlin only when at least one target of that kind
        // was seen.
        Autodetections autodetections = new Autodetections(sourceFiles).enableResources();
        if (java) {
            autodetections.enableJava();
        }
        if (kotlin) {
            autodetections.enableKotlin();
        }
        LstJarFileFragmentWriter writer = new LstJarFileFragmentWriter(Versions.getCliVersion(), Versions.getAstWriteVersion(), LstProvenance.Type.Cli);
        writer.write(autodetections, rootDir, outputDir);
    }

    /**
     * Builds the per-file marker mapping. The JVM version and vendor come from the running
     * process. Source and target compatibility come from `-source` and `-target` in the javac
     * options and default to "17"; for example, `["-source","11","-target","21"]` gives 11 and 21.
     * `addIfAbsent` keeps any marker of the same type the parser already attached. The build tool
     * version is always "unknown".
     */
    private Function<SourceFile, SourceFile> applyAstMappedMarkers(CompilationInfo compilationInfo, JavaTypeCache typeCache) {
        return s -> {
            String systemVersion = System.getProperty("java.specification.version", "");
            String systemVendor = System.getProperty("java.vm.vendor", "");
            String sourceCompatibility = Optional.ofNullable(compilationInfo.getOption("-source")).orElse("17");
            String targetCompatibility = Optional.ofNullable(compilationInfo.getOption("-target")).orElse("17");
            //noinspection deprecation
            Markers markers = s.getMarkers()
                    .addIfAbsent(new JavaVersion(Tree.randomId(), systemVersion, systemVendor, sourceCompatibility, targetCompatibility))
                    .addIfAbsent(new BuildTool(Tree.randomId(), BuildTool.Type.Bazel, "unknown"));

            // The project is named after the Bazel rule that produced the target.
            markers = markers.addIfAbsent(new JavaProject(
                    Tree.randomId(),
                    compilationInfo.originatingRule,
                    null));
            // Only `java_` kinds get a source set marker, named by the rule kind and backed by the
            // shared type cache. Kotlin files get none.
            if (compilationInfo.isJava()) {
                markers = markers.addIfAbsent(JavaSourceSet.build(
                        compilationInfo.kind,
                        Optional.ofNullable(compilationInfo.compilationClasspath).orElse(new ArrayList<>()),
                        typeCache,
                        false));
            }
            return s.withMarkers(markers);
        };
    }

    public BuildBazel() {
    }

    public BuildBazel(final Path repositoryRoot, final Path rootDir, final String rule, final Path outputDir) {
        this.repositoryRoot = repositoryRoot;
        this.rootDir = rootDir;
        this.rule = rule;
        this.outputDir = outputDir;
    }

    /**
     * JSON record written by the aspect. Snake-case naming maps keys such as
     * `compilation_classpath` and `javac_options` onto the fields. Field visibility `ANY` lets
     * private fields be filled, and unknown keys are ignored.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    static class CompilationInfo {
        private static final ObjectMapper MAPPER = new ObjectMapper();

        private List<Path> srcs;
        private List<Path> resources;
        List<Path> compilationClasspath;
        private List<String> javacOptions;
        String originatingRule;
        String kind;

        /**
         * Any read or mapping error is rethrown unchecked, which ends the directory walk in
         * `doRun`.
         */
        public static CompilationInfo read(Path path) {
            try {
                return MAPPER.readValue(path.toFile(), CompilationInfo.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Language is chosen by rule-kind prefix, e.g. `java_library` is Java and `kt_jvm_library`
         * is Kotlin.
         */
        final boolean isJava() {
            return kind.startsWith("java_");
        }

        final boolean isKotlin() {
            return kind.startsWith("kt_jvm_");
        }

        /**
         * Drops paths under `external/`, so files from external repositories are not parsed. A
         * missing list yields an empty one.
         */
        public final List<Path> sourcePaths() {
            if (srcs == null) {
                return Collections.emptyList();
            }
            return srcs.stream()
                    .filter(p -> !p.toString().startsWith("external/"))
                    .collect(Collectors.toList());
        }

        public final List<Path> resourcePaths() {
            if (resources == null) {
                return Collections.emptyList();
            }
            return resources.stream()
                    .filter(p -> !p.toString().startsWith("external/"))
                    .collect(Collectors.toList());
        }

        /**
         * Returns the element right after the first occurrence of `key`. For example,
         * `["-source","11"]` gives "11". If the key is the last element, or the options are
         * missing, the result is null.
         */
        @Nullable
        public final String getOption(String key) {
            if(javacOptions == null) {
                return null;
            }
            for (Iterator<String> opts = javacOptions.iterator(); opts.hasNext(); ) {
                String opt = opts.next();
                if (opt.equals(key) && opts.hasNext()) {
                    return opts.next();
                }
            }
            return null;
        }

        public CompilationInfo(final List<Path> srcs, final List<Path> resources, final List<Path> compilationClasspath, final List<String> javacOptions, final String originatingRule, final String kind) {
            this.srcs = srcs;
            this.resources = resources;
            this.compilationClasspath = compilationClasspath;
            this.javacOptions = javacOptions;
            this.originatingRule = originatingRule;
            this.kind = kind;
        }

        public CompilationInfo() {
        }
    }
}
