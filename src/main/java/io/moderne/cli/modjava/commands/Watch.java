/*
 * Serves HTTP on `--port` with health checks, Prometheus metrics and JSON build history read from
 * `ActivityLog`, then keeps the process alive. Each Prometheus scrape first records the builds
 * logged since the last recorded build id as a timer and two distribution summaries, then renders
 * the registry together with the bound JVM and system metrics. The build endpoints read the log on
 * every request, so they reflect new builds without a restart.
 */
package io.moderne.cli.modjava.commands;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.javalin.Javalin;
import io.javalin.http.ContentType;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.ActivityLog;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

@CommandLine.Command(name = "watch")
public class Watch extends ModJavaCommand {
    /**
     * The Jackson modules let build records be written with constructor parameter names and
     * `java.time` values.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new ParameterNamesModule())
            .registerModule(new JavaTimeModule());

    @CommandLine.Option(names = "--port", required = true)
    int port;

    @Override
    @SneakyThrows
    public void doRun(ProgressBar progressBar) {
        ActivityLog log = new ActivityLog();
        // Starting point for metrics, so builds already logged when the watcher starts are not
        // counted.
        String lastBuildId = log.lastBuildId();

        //noinspection resource
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT) {
            // The newest build id already recorded, so that each build is counted once.
            String recordedBuildId = lastBuildId;

            @Override
            public String scrape() {
                // `log.after` yields build groups newer than `recordedBuildId`. The id moves
                // forward to each group's first build as it is handled, so the next scrape starts
                // after the last group recorded here.
                for (List<ActivityLog.Build> builds : log.after(recordedBuildId)) {
                    recordedBuildId = builds.get(0).getBuildId();
                    for (ActivityLog.Build build : builds) {
                        // Registering with the same name and tags returns the existing meter, so
                        // builds with matching outcome and versions add to one timer. A missing
                        // tool version is tagged "none" because tag values cannot be null.
                        Timer.builder("build")
                                .description("The time it takes to run builds")
                                .tag("outcome", build.getOutcome().toString().toLowerCase())
                                .tag("gradle.version", build.getGradleVersion() == null ? "none" : build.getGradleVersion())
                                .tag("maven.version", build.getMavenVersion() == null ? "none" : build.getMavenVersion())
                                .register(this)
                                .record(build.getBuildTime());

                        // Same version tags as the timer but no outcome tag, so weights of
                        // successful and failed builds share one summary.
                        DistributionSummary.builder("build.weight")
                                .description("The weight of LST elements in builds")
                                .tag("gradle.version", build.getGradleVersion() == null ? "none" : build.getGradleVersion())
                                .tag("maven.version", build.getMavenVersion() == null ? "none" : build.getMavenVersion())
                                .register(this)
                                .record(build.getWeight());

                        // Records each build's total source file count.
                        DistributionSummary.builder("build.size")
                                .description("The number of files in builds")
                                .tag("gradle.version", build.getGradleVersion() == null ? "none" : build.getGradleVersion())
                                .tag("maven.version", build.getMavenVersion() == null ? "none" : build.getMavenVersion())
                                .register(this)
                                .record(build.getTotalSourceFiles());
                    }
                }
                // Renders the registry after the new builds are recorded, so they appear in this
                // response.
                return super.scrape();
            }
        };

        new JvmGcMetrics().bindTo(registry);
        new JvmMemoryMetrics().bindTo(registry);
        new JvmHeapPressureMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
        new UptimeMetrics().bindTo(registry);

        Javalin app = Javalin.create();
        app.get("/", ctx -> ctx.result("Moderne CLI is watching..."));
        app.get("/health", ctx -> ctx.result("Hi"));
        app.get("/actuator/health", ctx -> ctx.result("Hi"));
        // Both metric paths call `scrape`, so a hit on either one consumes the new builds for
        // both.
        app.get("/prometheus", ctx -> ctx.contentType(TextFormat.CONTENT_TYPE_004).result(registry.scrape()));
        app.get("/actuator/prometheus", ctx -> ctx.contentType(TextFormat.CONTENT_TYPE_004).result(registry.scrape()));
        app.get("/builds", ctx -> {
            // `limit` defaults to 100. It is checked only after a whole group is added, so the
            // result can go past it: with groups of 60 and a limit of 100, 120 builds are
            // returned.
            int limit = Optional.ofNullable(ctx.queryParam("limit")).map(Integer::parseInt).orElse(100);
            List<ActivityLog.Build> allBuilds = new ArrayList<>();
            for (String buildId : log.buildIds()) {
                List<ActivityLog.Build> builds = log.builds(buildId);
                // Ids whose lookup returns null add nothing.
                if (builds != null) {
                    allBuilds.addAll(builds);
                }
                if (allBuilds.size() >= limit) {
                    break;
                }
            }
            writeJson(ctx, allBuilds);
        });
        app.get("/builds/last", ctx -> {
            writeJson(ctx, log.last());
        });
        app.get("/builds/{id}", ctx -> {
            writeJson(ctx, log.builds(ctx.pathParam("id")));
        });
        // Starts the server; the handlers above serve all requests after this point.
        app.start(port);

        //noinspection InfiniteLoopStatement
        for (; ; ) {
            Thread.sleep(1000);
        }
    }

    /**
     * A null list becomes HTTP 204 with no body; otherwise the list is sent as JSON. A
     * serialization failure is rethrown unchecked.
     */
    private static void writeJson(Context ctx, @Nullable List<ActivityLog.Build> builds) {
        if (builds == null) {
            ctx.status(HttpStatus.NO_CONTENT);
            return;
        }
        try {
            ctx.contentType(ContentType.APPLICATION_JSON).result(mapper.writeValueAsBytes(builds));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Watch() {
    }

    /**
     * Sets the listening port for callers that bypass picocli.
     */
    public Watch(final int port) {
        this.port = port;
    }
}
