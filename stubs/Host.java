// Stand-in for the host program that launches mod-java: it starts mod-java with the arguments and
// --progress-bar-port, prints the progress that arrives and exits with mod-java's exit code.
// Run: java -cp "target/classes:target/lib/*" stubs/Host.java <command> <args...>

import java.util.ArrayList;
import java.util.List;

import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

class Host {
    public static void main(String[] args) throws Exception {
        ProgressBar printer = new ProgressBar() {
            public void intermediateResult(String message) { System.out.println("message: " + message); }
            public void finish(String message) { System.out.println("finish: " + message); }
            public void close() { }
            public void step() { System.out.println("step"); }
            public ProgressBar setExtraMessage(String message) { System.out.println("extra: " + message); return this; }
            public ProgressBar setMax(int max) { System.out.println("max: " + max); return this; }
        };
        RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(printer);
        List<String> command = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"),
                "io.moderne.cli.modjava.commands.ModJava"));
        command.addAll(List.of(args));
        command.addAll(List.of("--progress-bar-port", String.valueOf(receiver.getPort())));
        int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
        Thread.sleep(500); // the last packets may still be on their way
        try {
            receiver.close();
        } catch (RemoteException e) {
            System.out.println("remote exception: " + e.getMessage());
        }
        System.exit(exitCode);
    }
}
