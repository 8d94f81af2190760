/*
 * Tests the watch command's HTTP endpoints and the ActivityLog reader against an activity.log in
 * the configuration directory. Setup writes three JSON lines in order: build 1 with Gradle 8.5,
 * build 1 again with a null Gradle version, then build 2 with 8.6. The server test starts watch on
 * a free port in a daemon thread, polls /health until it answers, checks lookups by id, the last
 * build and paging, then appends build 3 and reads Prometheus metrics. activityLogRules reads the
 * same file directly.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.ActivityLog;
import io.moderne.cli.config.ConfigurationDirectory;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class WatchTest {
    @TempDir
    Path dir;
    Path log;
    int port;

    static String build(String id, String gradleVersion) {
        // gradleVersion is spliced in raw, so callers pass either a quoted string or null to get a
        // JSON null.
        return "{\"buildId\":\"" + id + "\",\"outcome\":\"Success\",\"gradleVersion\":" + gradleVersion +
               ",\"buildTime\":\"PT2S\",\"weight\":10,\"totalSourceFiles\":3}";
    }

    @BeforeEach
    void logTwoBuildIds() throws Exception {
        System.setProperty("user.home", dir.toString());
        log = Files.createDirectories(ConfigurationDirectory.get()).resolve("activity.log");
        Files.write(log, List.of(build("1", "\"8.5\""), build("1", null), build("2", "\"8.6\"")));
    }

    HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void servesBuildsAndCountsEachOnce() throws Exception {
        // Binds port 0 only to learn a free port number, then releases it so watch can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Thread watch = new Thread(() -> ModJavaRunner.execute("watch", "--port", String.valueOf(port)));
        // A daemon thread, since watch does not return and must not keep the JVM alive.
        watch.setDaemon(true);
        watch.start();
        // Tries up to 100 times at 100 ms, about ten seconds; if the server never answers, the
        // loop ends and the next request fails.
        for (int i = 0; i < 100; i++) {
            try {
                get("/health");
                break;
            } catch (ConnectException e) {
                Thread.sleep(100);
            }
        }

        assertThat(get("/builds/last").body()).contains("\"buildId\":\"2\"").doesNotContain("\"buildId\":\"1\"");
        // Both lines with build id 1 are returned, so entries sharing an id are kept together
        // rather than deduplicated.
        assertThat(get("/builds/1").body()).contains("\"gradleVersion\":\"8.5\"", "\"gradleVersion\":null");
        // Build 3 is not logged yet, so the lookup answers 204 with no body.
        assertThat(get("/builds/3").statusCode()).isEqualTo(204);
        assertThat(get("/builds?limit=1").body()).contains("\"buildId\":\"2\"").doesNotContain("\"buildId\":\"1\"");

        Files.write(log, List.of(build("3", "\"8.7\"")), StandardOpenOption.APPEND);
        get("/prometheus");
        assertThat(get("/prometheus").body())
                .contains("build_seconds_count{gradle_version=\"8.7\",maven_version=\"none\",outcome=\"success\",} 1.0")
                .doesNotContain("gradle_version=\"8.6\"");
    }

    @Test
    void activityLogRules() throws Exception {
        ActivityLog activityLog = new ActivityLog();
        // File order 1, 1, 2 gives the distinct ids newest first: 2, 1.
        assertThat(activityLog.buildIds()).containsExactly("2", "1");
        assertThat(activityLog.after("1")).extracting(builds -> builds.get(0).getBuildId()).containsExactly("2");
        // after(null) returns every group in file order: build 1 with two entries, then build 2
        // with one, hence sizes 2 and 1; after("1") keeps only the build 2 group.
        assertThat(activityLog.after(null)).extracting(List::size).containsExactly(2, 1);

        Files.delete(log);
        // With the file gone, both lookups give null instead of failing.
        assertThat(activityLog.lastBuildId()).isNull();
        assertThat(activityLog.last()).isNull();
    }
}
