/*
 * Parses every accepted file under the root directory, loads recipes from the runtime classpath
 * and from each file in the recipes directory, activates the named recipe and runs it. doRun joins
 * the diffs of all results into run.patch in the output directory. Study extends this class and
 * calls run with its own execution context to collect data tables instead of a patch.
 */
package io.moderne.cli.modjava.commands.run;

import io.moderne.cli.build.ModJavaBuildFilter;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.modjava.commands.recipe.InstallRecipes;
import io.moderne.cli.parsing.ProgressExecutionContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.RecipeRun;
import org.openrewrite.Result;
import org.openrewrite.SourceFile;
import org.openrewrite.config.Environment;
import org.openrewrite.gradle.GradleParser;
import org.openrewrite.groovy.GroovyParser;
import org.openrewrite.internal.InMemoryLargeSourceSet;
import org.openrewrite.java.JavaParser;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * Runs a recipe on the files under the root directory and writes its changes as one patch.
 */
@CommandLine.Command(name = "run")
public class Run extends ModJavaCommand {
    @CommandLine.Parameters(index = "0")
    protected Path rootDir;

    @CommandLine.Parameters(index = "1")
    protected String recipe;

    @CommandLine.Option(names = "--output-dir", required = true)
    protected Path outputDir;

    @Override
    @SneakyThrows
    public void doRun(ProgressBar progressBar) {
        // Each result is one changed, added or deleted file; with no results run.patch is still
        // written, empty.
        List<Result> results = run(progressBar, new InMemoryExecutionContext()).getChangeset().getAllResults();
        Files.createDirectories(outputDir);
        Files.writeString(outputDir.resolve("run.patch"), results.stream().map(Result::diff).collect(Collectors.joining()));
        progressBar.intermediateResult(results.size() + " files changed");
    }

    /**
     * Parses the root directory and runs the recipe, found by name on the runtime classpath and
     * in the installed recipe jars.
     */
    @SneakyThrows
    protected RecipeRun run(ProgressBar progressBar, ExecutionContext ctx) {
        // onParse hands the count of files to parse to the progress bar as its maximum, and the
        // parsing context steps the bar once per parsed file.
        OmniParser parser = OmniParser.builder(OmniParser.defaultResourceParsers(),
                JavaParser.fromJavaVersion().build(),
                GroovyParser.builder().build(),
                GradleParser.builder().build()
        ).onParse(progressBar::setMax).build();
        // Collecting the stream parses every file before any recipe loads; parse errors reach the
        // progress bar through the context's error handler.
        List<SourceFile> sourceFiles = parser.parse(new ModJavaBuildFilter().accepted(parser, rootDir), rootDir,
                ProgressExecutionContext.build(progressBar)).collect(Collectors.toList());

        Environment.Builder environment = Environment.builder().scanRuntimeClasspath();
        Path recipesDirectory = ConfigurationDirectory.getRecipesDirectory();
        if (Files.isDirectory(recipesDirectory)) {
            // Files.list does not recurse, and each entry is scanned as a jar whatever its name;
            // the stream is closed to release the directory handle.
            try (Stream<Path> jars = Files.list(recipesDirectory)) {
                jars.forEach(jar -> InstallRecipes.scanJar(environment, jar));
            }
        }
        // activateRecipes finds the recipe by name among all scanned recipes; the caller's context
        // is passed through, which is how Study attaches its data table store.
        return environment.build().activateRecipes(recipe).run(new InMemoryLargeSourceSet(sourceFiles), ctx);
    }
}
