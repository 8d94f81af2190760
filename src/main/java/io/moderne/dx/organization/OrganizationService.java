/*
 * Serves organizations, their repositories and default commit options from a JSON data file held
 * as one volatile snapshot. The constructor loads it synchronously, and refreshOrganizations
 * rereads it each time its Mono is subscribed. Queries build Organization values with only id and
 * name, and repositories are found again by organization id in the snapshot.
 */
package io.moderne.dx.organization;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.dx.types.CommitOption;
import io.moderne.dx.types.Organization;
import io.moderne.dx.types.Repository;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Organizations, their repositories and the default commit options, from the data file that the
 * setting moderne.dx.organizations names. Every caller sees every organization.
 */
@Service
public class OrganizationService {
    private final ObjectMapper mapper;
    private final Resource source;
    /**
     * Replaced whole on each refresh, never changed in place, so a reader that takes it once sees
     * a consistent set of organizations and repositories.
     */
    private volatile Organizations data;

    public OrganizationService(ObjectMapper mapper, @Value("${moderne.dx.organizations}") Resource source) {
        this.mapper = mapper;
        this.source = source;
        // block subscribes and waits, so a missing or malformed file fails construction of the
        // service.
        refreshOrganizations().block();
    }

    public Mono<Boolean> refreshOrganizations() {
        // Nothing is read until subscription; a failed read or parse throws before the assignment,
        // leaving the previous snapshot in place.
        return Mono.fromCallable(() -> {
            data = mapper.readValue(source.getInputStream(), Organizations.class);
            return true;
        });
    }

    public Flux<Organization> findOrganizations(String email) {
        return Flux.fromIterable(data.organizations())
                .map(o -> Organization.newBuilder().id(o.id()).name(o.name()).build());
    }

    public Flux<Organization> findOrganizations(String email, String id) {
        return findOrganizations(email).filter(o -> o.getId().equals(id));
    }

    public Flux<CommitOption> defaultCommitOptions() {
        return Flux.fromIterable(data.defaultCommitOptions());
    }

    public Flux<Organization> filterRepositories(Flux<Organization> organizations, String organizationId) {
        return organizations.filter(o -> o.getId().equals(organizationId));
    }

    public Mono<Long> countRepositories(Flux<Organization> organizations) {
        return repositories(organizations).count();
    }

    public Flux<Repository> findRepositories(Flux<Organization> organizations, String organizationId, int offset, int limit) {
        // skip and take apply after flattening, so offset and limit count repositories of the
        // matched organization in data file order.
        return repositories(filterRepositories(organizations, organizationId)).skip(offset).take(limit);
    }

    private Flux<Repository> repositories(Flux<Organization> organizations) {
        // Taken once when the Flux is assembled, so a refresh before subscription does not change
        // the snapshot it reads.
        Organizations current = data;
        return organizations.flatMapIterable(o -> current.organizations().stream()
                .filter(d -> d.id().equals(o.getId()))
                .flatMap(d -> d.repositories().stream())
                .toList());
    }

    record Organizations(List<CommitOption> defaultCommitOptions, List<OrganizationData> organizations) {
    }

    record OrganizationData(String id, String name, List<Repository> repositories) {
    }
}
