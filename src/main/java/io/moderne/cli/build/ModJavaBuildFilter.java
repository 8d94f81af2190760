package io.moderne.cli.build;

import java.nio.file.Path;
import java.util.List;

import org.openrewrite.polyglot.OmniParser;

public class ModJavaBuildFilter {
    /**
     * The files under the root directory that the parser accepts and does not exclude.
     */
    public List<Path> accepted(OmniParser parser, Path rootDir) {
        return parser.acceptedPaths(rootDir);
    }
}
