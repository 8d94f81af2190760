/*
 * Loads versions.properties from the classpath root once, when the class initializes, and answers
 * its cli and astWrite keys. An IOException becomes an UncheckedIOException that fails class
 * initialization.
 */
package io.moderne.cli.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Versions that the build writes into versions.properties.
 */
public class Versions {
    private static final Properties VERSIONS = new Properties();

    static {
        try (InputStream in = Versions.class.getResourceAsStream("/versions.properties")) {
            VERSIONS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getCliVersion() {
        // Null when the key is absent from the file.
        return VERSIONS.getProperty("cli");
    }

    public static String getAstWriteVersion() {
        return VERSIONS.getProperty("astWrite");
    }
}
