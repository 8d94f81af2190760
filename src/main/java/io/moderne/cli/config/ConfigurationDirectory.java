package io.moderne.cli.config;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import lombok.SneakyThrows;

/**
 * The program's configuration directory, {@code <user.home>/.moderne/cli}.
 */
public class ConfigurationDirectory {
    public static Path get() {
        return Paths.get(System.getProperty("user.home"), ".moderne", "cli");
    }

    public static Path getRecipesDirectory() {
        return get().resolve("recipes");
    }

    /**
     * A classpath resource, which may live inside a jar, copied to a file of the same name under
     * the configuration directory.
     */
    @SneakyThrows
    public static Path getClasspathResource(String name) {
        Path file = get().resolve(name);
        Files.createDirectories(file.getParent());
        try (InputStream in = ConfigurationDirectory.class.getResourceAsStream("/" + name)) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
