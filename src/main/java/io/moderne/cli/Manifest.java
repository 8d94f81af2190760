package io.moderne.cli;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.Value;

/**
 * One build tool manifest that another step builds, named by one line of a manifest file: its
 * path relative to the root directory, for example {@code sub/build.gradle}.
 */
@Value
public class Manifest {
    Path path;

    public static Manifest fromBuildToolManifest(String line) {
        return new Manifest(Paths.get(line.trim()));
    }
}
