package io.moderne.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.config.ConfigurationDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.Value;

import org.openrewrite.internal.lang.Nullable;

/**
 * The record of builds that the host program keeps in the configuration directory: activity.log,
 * one build a line as JSON, oldest first. It is read on each call, since the host appends to it.
 */
public class ActivityLog {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new ParameterNamesModule())
            .registerModule(new JavaTimeModule());

    private final Path file = ConfigurationDirectory.get().resolve("activity.log");

    @SneakyThrows
    private Map<String, List<Build>> read() {
        Map<String, List<Build>> builds = new LinkedHashMap<>();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                if (!line.isBlank()) {
                    Build build = MAPPER.readValue(line, Build.class);
                    builds.computeIfAbsent(build.getBuildId(), id -> new ArrayList<>()).add(build);
                }
            }
        }
        return builds;
    }

    @Nullable
    public String lastBuildId() {
        List<String> ids = buildIds();
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * One list per build id, oldest first: all for null or an id no longer in the log.
     */
    public List<List<Build>> after(@Nullable String buildId) {
        Map<String, List<Build>> builds = read();
        List<List<Build>> after = new ArrayList<>(builds.values());
        return after.subList(new ArrayList<>(builds.keySet()).indexOf(buildId) + 1, after.size());
    }

    /**
     * Newest first.
     */
    public List<String> buildIds() {
        List<String> ids = new ArrayList<>(read().keySet());
        Collections.reverse(ids);
        return ids;
    }

    @Nullable
    public List<Build> builds(String buildId) {
        return read().get(buildId);
    }

    @Nullable
    public List<Build> last() {
        List<List<Build>> builds = after(null);
        return builds.isEmpty() ? null : builds.get(builds.size() - 1);
    }

    @Value
    public static class Build {
        String buildId;
        Outcome outcome;
        @Nullable
        String gradleVersion;
        @Nullable
        String mavenVersion;
        Duration buildTime;
        long weight;
        long totalSourceFiles;
    }

    public enum Outcome {
        Success,
        Failure
    }
}
