/*
 * Base class for the subcommands. `run` opens a progress-bar sender on the given port, passes it
 * to `doRun`, and reports any failure through that sender as a `RemoteException` instead of
 * letting it escape `run`. The sender is closed when `run` leaves its try-with-resources block,
 * whether `doRun` finished or failed.
 */
package io.moderne.cli.modjava.commands;

import java.nio.file.Path;

import lombok.SneakyThrows;

import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarSender;

import picocli.CommandLine;

public abstract class ModJavaCommand implements Runnable {
    /**
     * Port on which the progress-bar sender connects.
     */
    @CommandLine.Option(names = "--progress-bar-port", required = true)
    public int progressBarPort;

    /**
     * Log file available to subclasses; `BuildBazel` writes the Bazel process output there.
     */
    @CommandLine.Option(names = "--log", required = true)
    public Path logFile;

    @Override
    @SneakyThrows
    public final void run() {
        try (RemoteProgressBarSender progressBar = new RemoteProgressBarSender(progressBarPort)) {
            try {
                doRun(progressBar);
            } catch (Throwable t) {
                // A `RemoteException` is forwarded unchanged. Any other throwable is wrapped with
                // its own message, or a fixed text when the message is null, and keeps the
                // original as cause.
                if (t instanceof RemoteException) {
                    progressBar.throwRemote((RemoteException) t);
                } else {
                    progressBar.throwRemote(RemoteException.builder(t.getMessage() == null ? "Exception thrown from remote process" : t.getMessage()).cause(t).build());
                }

                try {
                    // brief pause before the sender is closed
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Does the command's work, reporting progress through the given bar.
     */
    public abstract void doRun(ProgressBar progressBar);
}
