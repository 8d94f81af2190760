/*
 * Fetches the catalog as text, resolves each non-blank line against the catalog URI, and downloads
 * every jar into one new temporary directory. The downloaded files then go to
 * InstallRecipes.install, which counts, checks and copies them.
 */
package io.moderne.cli.modjava.commands.recipe;

import io.moderne.cli.modjava.commands.ModJavaCommand;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * Downloads the recipe jars that a tenant's recipe catalog lists, one jar URL a line (relative
 * ones resolved against the catalog's URL), and installs them as install-recipes does.
 */
@CommandLine.Command(name = "moderne-sync")
public class ModerneSync extends ModJavaCommand {
    @CommandLine.Parameters(index = "0")
    URI catalog;

    @Override
    @SneakyThrows
    public void doRun(ProgressBar progressBar) {
        HttpClient http = HttpClient.newHttpClient();
        Path downloads = Files.createTempDirectory("recipes");
        List<Path> recipeJars = new ArrayList<>();
        for (String line : http.send(HttpRequest.newBuilder(catalog).build(), HttpResponse.BodyHandlers.ofString()).body().split("\n")) {
            if (!line.isBlank()) {
                // Relative lines resolve against the catalog, so a catalog at /c/list with the
                // line r/a.jar gives /c/r/a.jar; absolute URIs stay as they are.
                URI jar = catalog.resolve(line.trim());
                // The download is named after the last segment of the jar's path, so two lines
                // ending in the same file name write to the same file.
                recipeJars.add(http.send(HttpRequest.newBuilder(jar).build(),
                        HttpResponse.BodyHandlers.ofFile(downloads.resolve(Paths.get(jar.getPath()).getFileName()))).body());
            }
        }
        InstallRecipes.install(recipeJars, progressBar);
    }
}
