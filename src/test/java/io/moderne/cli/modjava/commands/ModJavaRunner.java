/*
 * Runs the ModJava picocli command in process and returns every intermediate-result message it
 * sends to a local progress bar receiver. Each call appends the receiver's port and a fresh
 * temporary log file to the arguments. Errors that reach the receiver surface when it is closed
 * and are added as "remote exception: ..." entries, so callers check failures and normal output in
 * one list.
 */
package io.moderne.cli.modjava.commands;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

class ModJavaRunner {
    @SneakyThrows
    static List<String> execute(String... args) {
        // Synchronized because the receiver may add messages from its own thread.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(new NoopProgressBar() {
            @Override
            public void intermediateResult(String message) {
                messages.add(message);
            }
        });
        List<String> command = new ArrayList<>(List.of(args));
        command.addAll(List.of("--progress-bar-port", String.valueOf(receiver.getPort()),
                "--log", Files.createTempFile("mod-java", ".log").toString()));
        // The exit code is ignored; callers judge the outcome only by the returned messages.
        new CommandLine(new ModJava()).execute(command.toArray(String[]::new));
        // Gives messages still on their way time to arrive before the receiver is closed.
        Thread.sleep(300);
        try {
            receiver.close();
        } catch (RemoteException e) {
            messages.add("remote exception: " + e.getMessage());
        }
        return messages;
    }
}
