/*
 * Reads a JSON array of LST builds once, at construction, and keeps it in memory for lookups.
 * findLatestBuild matches builds by equality on RepositoryInput, which Lombok's @Data derives from
 * origin, path and branch, and picks the match with the largest ingested time.
 */
package io.moderne.dx.artifacts.storage;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.RepositoryInput;

import java.io.IOException;
import java.net.URI;
import java.util.Comparator;
import java.util.List;

import org.openrewrite.internal.lang.Nullable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * The LST build metadata of repositories, from the JSON file that the setting
 * moderne.dx.lst-builds names.
 */
@Component
public class LstMetadataRepository {
    private final List<LstBuild> builds;

    public LstMetadataRepository(ObjectMapper mapper, @Value("${moderne.dx.lst-builds}") Resource source) throws IOException {
        // The anonymous TypeReference takes List<LstBuild> from the field's type, so the file must
        // be a JSON array of build objects; a read or parse error fails bean creation.
        builds = mapper.readValue(source.getInputStream(), new TypeReference<>() {
        });
    }

    /**
     * The newest build, by ingested time, of that origin, path and branch.
     */
    @Nullable
    public LstBuild findLatestBuild(RepositoryInput repository) {
        // Null when no build matches, which includes an empty array.
        return builds.stream()
                .filter(build -> build.getRepository().equals(repository))
                .max(Comparator.comparingLong(LstBuild::getIngestedEpochMilli))
                .orElse(null);
    }

    @lombok.Value
    public static class LstBuild {
        RepositoryInput repository;
        String buildId;
        long ingestedEpochMilli;
        String buildPluginName;
        String buildPluginVersion;
        int weight;
        String changeset;
        List<Ast> asts;
    }

    @lombok.Value
    public static class Ast {
        URI url;
        String location;
        long timestampEpochMilli;
    }
}
