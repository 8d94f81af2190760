/*
 * Builds a command line as a list of strings and runs it as one process in a fixed working
 * directory. The constructor puts the binary first, params and both arg overloads append in call
 * order, and runAndLog merges stderr into stdout, appends both to a log file and blocks until the
 * process exits, returning its exit code.
 */
package io.moderne.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A command line run as a process in a working directory.
 */
public class ExecShell {
    private final List<String> command = new ArrayList<>();
    private final Path workingDir;

    public ExecShell(String binary, Path workingDir) {
        command.add(binary);
        this.workingDir = workingDir;
    }

    public ExecShell params(String... params) {
        command.addAll(Arrays.asList(params));
        return this;
    }

    public ExecShell arg(String name, String value) {
        // Name and value become a single argument, so arg("--output-dir", "out") adds
        // --output-dir=out rather than two elements.
        command.add(name + "=" + value);
        return this;
    }

    public ExecShell arg(String flag) {
        command.add(flag);
        return this;
    }

    /**
     * Runs the process, appending all it prints to the log file.
     */
    public int runAndLog(Path logFile) throws IOException, InterruptedException {
        return new ProcessBuilder(command)
                .directory(workingDir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()))
                .start()
                .waitFor();
    }

    @Override
    public String toString() {
        return String.join(" ", command);
    }
}
