/*
 * Parses the Groovy and Gradle files found under a root directory into LSTs and writes them as an
 * LST jar fragment to the output directory. Each manifest file named on the command line is read
 * line by line, and each line is turned by `Manifest.fromBuildToolManifest` into a path that the
 * parser excludes. Progress reaches the caller through the progress bar that `ModJavaCommand.run`
 * hands to `doRun`.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.Manifest;
import io.moderne.cli.build.ModJavaBuildFilter;
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.openrewrite.SourceFile;
import org.openrewrite.gradle.GradleParser;
import org.openrewrite.groovy.GroovyParser;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

@CommandLine.Command(name = "build")
@SuppressWarnings("unused")
public class Build extends ModJavaCommand {
    /**
     * First positional argument: the directory that is scanned and parsed, and the base passed on
     * to the writer.
     */
    @CommandLine.Parameters(index = "0")
    Path rootDir;

    /**
     * All remaining positional arguments are manifest files. The empty default means no exclusions
     * when none are given.
     */
    @CommandLine.Parameters(index = "1..*")
    List<Path> manifests = Collections.emptyList();

    @CommandLine.Option(names = "--output-dir", required = true)
    Path outputDir;

    @Override
    public void doRun(ProgressBar progressBar) {
        // `setMax` is the parse callback, so the bar's maximum comes from what the parser reports
        // when parsing starts.
        OmniParser parser = OmniParser.builder(
                GroovyParser.builder().build(),
                GradleParser.builder().build()
        ).exclusions(manifestExclusions()).onParse(progressBar::setMax).build();

        // `ModJavaBuildFilter` picks which files under `rootDir` the parser accepts.
        Stream<SourceFile> sourceFiles = parser.parse(
                new ModJavaBuildFilter().accepted(parser, rootDir),
                rootDir,
                ProgressExecutionContext.build(progressBar));

        LstJarFileFragmentWriter writer = new LstJarFileFragmentWriter(Versions.getCliVersion(), Versions.getAstWriteVersion(), LstProvenance.Type.Cli);
        writer.write(new Autodetections(sourceFiles).enableResources(), rootDir, outputDir);
    }

    /**
     * Reads every manifest in order and collects one excluded path per line. Duplicates are kept,
     * so two manifests with three lines each always give six entries. Any read failure is rethrown
     * unchecked and aborts the command.
     */
    private List<Path> manifestExclusions() {
        try {
            List<Path> exclusions = new ArrayList<>();
            for (Path p : manifests) {
                Files.readAllLines(p).forEach(buildTool -> exclusions.add(Manifest.fromBuildToolManifest(buildTool).getPath()));
            }
            return exclusions;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Build() {
    }

    /**
     * Sets the same fields picocli would fill, for callers that run the command without parsing
     * arguments.
     */
    public Build(final Path rootDir, final List<Path> manifests, final Path outputDir) {
        this.rootDir = rootDir;
        this.manifests = manifests;
        this.outputDir = outputDir;
    }
}
