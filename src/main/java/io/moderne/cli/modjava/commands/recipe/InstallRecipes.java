/*
 * Installs recipe jars by opening each given path as a jar, scanning it to count its recipes, and
 * copying it into the recipes directory under its own file name. doRun passes the command-line
 * jars to the static install, which ModerneSync also calls, and Run reuses scanJar to load the
 * installed jars.
 */
package io.moderne.cli.modjava.commands.recipe;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.modjava.commands.ModJavaCommand;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import lombok.SneakyThrows;

import org.openrewrite.config.Environment;
import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * Copies recipe jars into the configuration directory, where run and study find them.
 */
@CommandLine.Command(name = "install-recipes")
public class InstallRecipes extends ModJavaCommand {
    @CommandLine.Parameters(arity = "1..*")
    List<Path> recipeJars;

    @Override
    public void doRun(ProgressBar progressBar) {
        install(recipeJars, progressBar);
    }

    /**
     * A path that is no jar fails. The message says how many recipes the jars hold.
     */
    @SneakyThrows
    public static void install(List<Path> recipeJars, ProgressBar progressBar) {
        Path recipesDirectory = Files.createDirectories(ConfigurationDirectory.getRecipesDirectory());
        int recipes = 0;
        for (Path jar : recipeJars) {
            // Opening and closing the jar rejects a path that is no jar before it is copied; jars
            // earlier in the list stay installed when a later one fails.
            new JarFile(jar.toFile()).close();
            // Each jar is scanned into a fresh builder, so the total is the sum of per-jar counts.
            recipes += scanJar(Environment.builder(), jar).build().listRecipes().size();
            Files.copy(jar, recipesDirectory.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        progressBar.intermediateResult("Installed " + recipes + " recipes from " + recipeJars.size() + " jars");
    }

    @SneakyThrows
    public static Environment.Builder scanJar(Environment.Builder environment, Path jar) {
        // Each jar gets its own class loader whose parent is this class's loader, so recipe
        // classes can resolve the OpenRewrite types already loaded.
        return environment.scanJar(jar, Collections.emptyList(),
                new URLClassLoader(new URL[]{jar.toUri().toURL()}, InstallRecipes.class.getClassLoader()));
    }
}
