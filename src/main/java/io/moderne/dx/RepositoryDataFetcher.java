/*
 * Resolves GraphQL queries and a mutation for organizations, their paged repositories and a
 * repository's latest build, returning Reactor types. Both organization queries put the fetched
 * organization list into the result's local context. The Organization.repositoriesPages resolver
 * reads that list back instead of fetching again. Organization lookups are scoped by the caller
 * email taken from a request header, which falls back to "dev@null" when absent.
 */
package io.moderne.dx;

import com.netflix.graphql.dgs.DgsComponent;
import com.netflix.graphql.dgs.DgsData;
import com.netflix.graphql.dgs.DgsMutation;
import com.netflix.graphql.dgs.DgsQuery;
import com.netflix.graphql.dgs.InputArgument;

import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetchingEnvironment;

import io.moderne.RepositoryInput;
import io.moderne.dx.artifacts.storage.LstMetadataRepository;
import io.moderne.dx.graphql.ExtendedRelayConnection;
import io.moderne.dx.organization.OrganizationService;
import io.moderne.dx.types.AstArtifact;
import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.Repository;
import io.moderne.dx.types.RepositoryBuild;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.openrewrite.internal.lang.Nullable;
import org.springframework.web.bind.annotation.RequestHeader;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@DgsComponent
@RequiredArgsConstructor
public class RepositoryDataFetcher {

    private final OrganizationService organizationService;
    private final LstMetadataRepository lstMetadataRepository;

    @DgsQuery
    public Mono<DataFetcherResult<List<Organization>>> organizations(@RequestHeader(value = "x-moderne-authemail", required = false, defaultValue = "dev@null") String email, @Nullable @InputArgument String id) {
        Flux<Organization> flux;

        // A null id asks the service for every organization visible to the email. Otherwise the
        // id-specific lookup is used.
        if (id == null) {
            flux = organizationService.findOrganizations(email);
        } else {
            flux = organizationService.findOrganizations(email, id);
        }

        // The same list is both the data and the local context, so child field resolvers can reuse
        // it without another service call.
        return flux.collectList()
                .map(result -> DataFetcherResult.<List<Organization>>newResult()
                        .data(result)
                        .localContext(result)
                        .build());
    }

    /**
     * The lookup may emit several organizations; only the one whose id equals the argument is
     * returned. The whole emitted list still becomes the local context for child resolvers.
     */
    @DgsQuery
    public Mono<DataFetcherResult<Organization>> organization(@RequestHeader(value = "x-moderne-authemail", required = false, defaultValue = "dev@null") String email, @InputArgument String id) {
        return organizationService.findOrganizations(email, id)
                .collectList()
                .flatMap(result -> Mono.justOrEmpty(result.stream()
                                .filter(organization -> organization.getId().equals(id))
                                .findFirst()
                                .orElse(null))
                        .map(org -> DataFetcherResult.<Organization>newResult()
                                .data(org)
                                .localContext(result)
                                .build()));
    }

    @DgsQuery
    Flux<CommitOption> defaultCommitOptions() {
        return organizationService.defaultCommitOptions();
    }

    /**
     * Pages are built from the parent query's organization list rather than a fresh lookup. The
     * filtered flux is cached so the filtering runs once even though the count and each page
     * request both subscribe to it. Each page passes its offset and limit through to
     * findRepositories.
     */
    @DgsData(parentType = "Organization")
    public Mono<ExtendedRelayConnection<Repository>> repositoriesPages(@RequestHeader(value = "x-moderne-authemail", required = false, defaultValue = "dev@null") String email, DataFetchingEnvironment dfe) {
        //Get repositories for a specific organization
        Organization organization = dfe.getSource();

        // Requires the parent query to have set the organization list as local context;
        // Flux.fromIterable rejects a null list.
        List<Organization> allOrganizations = dfe.getLocalContext();

        Flux<Organization> localContext = Flux.fromIterable(allOrganizations);

        //Filter organizations
        Flux<Organization> cache = organizationService.filterRepositories(localContext, organization.getId()).cache();

        //Get count
        return ExtendedRelayConnection.getConnection(dfe,
                organizationService.countRepositories(cache),
                page -> {
                    //Use paging factory
                    return organizationService.findRepositories(cache, organization.getId(), page.getOffset(), page.getLimit());
                });
    }

    @DgsQuery
    public Mono<RepositoryBuild> latestBuild(@InputArgument RepositoryInput repositoryInput) {

        // fromCallable defers the metadata lookup until subscription, and a null result gives an
        // empty Mono. Epoch milliseconds become UTC offset date-times, so 0 maps to
        // 1970-01-01T00:00Z.
        return Mono.fromCallable(() -> lstMetadataRepository.findLatestBuild(repositoryInput))
                .map(build -> RepositoryBuild.newBuilder()
                        .buildId(build.getBuildId())
                        .ingested(Instant.ofEpochMilli(build.getIngestedEpochMilli()).atOffset(ZoneOffset.UTC))
                        .buildPluginName(build.getBuildPluginName())
                        .buildPluginVersion(build.getBuildPluginVersion())
                        .weight(build.getWeight())
                        .changeset(build.getChangeset())
                        .asts(build.getAsts().stream()
                                .map(ast -> AstArtifact.newBuilder()
                                        .url(ast.getUrl().toString())
                                        .location(ast.getLocation())
                                        .timestamp(Instant.ofEpochMilli(ast.getTimestampEpochMilli()).atOffset(ZoneOffset.UTC))
                                        .build()
                                ).toList())
                        .build());
    }

    @DgsMutation
    public Mono<Boolean> refreshOrganizations() {
        // Delegates to the service, which supplies the Boolean result of the refresh.
        return organizationService.refreshOrganizations();
    }
}
