/*
 * Tests install-recipes, run, study and moderne-sync end to end on a project holding one
 * .properties and one .yml file that both contain hello. Before each test user.home is pointed at
 * the temporary directory and a jar with two declarative recipes is written: one replaces hello
 * with goodbye, the other only finds hello. Tests that run a recipe install the jar first. The
 * sync test serves a catalog from a local HTTP server. The last test checks that an unknown recipe
 * and a jar that is not a jar both surface as remote exceptions.
 */
package io.moderne.cli.modjava.commands;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class RecipeCommandsTest {
    @TempDir
    Path dir;
    Path project;
    Path recipeJar;

    @BeforeEach
    void projectAndRecipeJar() throws Exception {
        // Keeps whatever the commands write under the home directory inside this test's temporary
        // directory.
        System.setProperty("user.home", dir.toString());
        project = Files.createDirectories(dir.resolve("project"));
        Files.writeString(project.resolve("a.properties"), "greeting=hello\n");
        Files.writeString(project.resolve("b.yml"), "greeting: hello\n");
        recipeJar = dir.resolve("greetings.jar");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(recipeJar))) {
            // META-INF/rewrite is where OpenRewrite reads declarative YAML recipes; the two
            // documents split by --- are the 2 recipes counted in the install message.
            jar.putNextEntry(new JarEntry("META-INF/rewrite/greetings.yml"));
            jar.write(("type: specs.openrewrite.org/v1beta/recipe\nname: com.example.SayGoodbye\ndisplayName: Say goodbye\n" +
                       "recipeList:\n  - org.openrewrite.text.FindAndReplace: {find: hello, replace: goodbye}\n---\n" +
                       "type: specs.openrewrite.org/v1beta/recipe\nname: com.example.FindHello\ndisplayName: Find hello\n" +
                       "recipeList:\n  - org.openrewrite.text.Find: {find: hello}\n").getBytes());
        }
    }

    @Test
    void installedRecipeRuns() throws Exception {
        assertThat(ModJavaRunner.execute("install-recipes", recipeJar.toString())).contains("Installed 2 recipes from 1 jars");
        // Both files contain hello, so FindAndReplace changes both and the report is 2 files
        // changed; the diff is read from run.patch in the output directory.
        assertThat(ModJavaRunner.execute("run", project.toString(), "com.example.SayGoodbye", "--output-dir", dir.toString()))
                .contains("2 files changed");
        assertThat(Files.readString(dir.resolve("run.patch"))).contains("+greeting=goodbye", "+greeting: goodbye");
    }

    @Test
    void studyWritesDataTables() throws Exception {
        ModJavaRunner.execute("install-recipes", recipeJar.toString());
        ModJavaRunner.execute("study", project.toString(), "com.example.FindHello", "--output-dir", dir.toString());
        // The Find recipe fills the TextMatches data table, written as a CSV named after the
        // table, with one row per matching file.
        assertThat(Files.readAllLines(dir.resolve("org.openrewrite.table.TextMatches.csv")))
                .contains("sourcePath,match", "a.properties,...~~>hello", "b.yml,...~~>hello");
    }

    @Test
    void syncsFromCatalog() throws Exception {
        // Port 0 lets the system choose a free port, read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The catalog lists a relative path, so it is resolved against the catalog URL:
            // /tenant/catalog plus jars/greetings.jar gives /tenant/jars/greetings.jar, the only
            // other path served.
            byte[] body = path.equals("/tenant/catalog") ? "jars/greetings.jar\n".getBytes()
                    : path.equals("/tenant/jars/greetings.jar") ? Files.readAllBytes(recipeJar) : new byte[0];
            // Any other path gets an empty body and 404.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        assertThat(ModJavaRunner.execute("moderne-sync", "http://localhost:" + server.getAddress().getPort() + "/tenant/catalog"))
                .contains("Installed 2 recipes from 1 jars");
        server.stop(0);
    }

    @Test
    void errorsReachTheProgressBar() {
        // Nothing named com.example.Missing is installed, so the error message is expected to name
        // it; a .properties file passed as a recipe jar must also fail.
        assertThat(ModJavaRunner.execute("run", project.toString(), "com.example.Missing", "--output-dir", dir.toString()))
                .anyMatch(message -> message.startsWith("remote exception") && message.contains("com.example.Missing"));
        assertThat(ModJavaRunner.execute("install-recipes", project.resolve("a.properties").toString()))
                .anyMatch(message -> message.startsWith("remote exception"));
    }
}
