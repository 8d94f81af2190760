/*
 * Command-line entry point: registers the subcommands with picocli, runs the one named in the
 * arguments, and exits the JVM with picocli's exit code.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.modjava.commands.recipe.InstallRecipes;
import io.moderne.cli.modjava.commands.recipe.ModerneSync;
import io.moderne.cli.modjava.commands.run.Run;
import io.moderne.cli.modjava.commands.study.Study;

import picocli.CommandLine;

@CommandLine.Command(name = "mod-java", description = "Automated code remediation.",
        subcommands = {
                CommandLine.HelpCommand.class,
                Build.class,
                BuildBazel.class,
                InstallRecipes.class,
                ModerneSync.class,
                Run.class,
                Study.class,
                Watch.class
        })
public class ModJava {
    public static void main(String[] args) {
        // Set before the `CommandLine` is created so the setting is in effect when picocli
        // processes the command annotations.
        System.setProperty("picocli.disable.closures", "true");
        //noinspection InstantiationOfUtilityClass
        ModJava modJava = new ModJava();
        int exitCode = new CommandLine(modJava).execute(args);
        System.exit(exitCode);
    }
}
