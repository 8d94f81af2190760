/*
 * Starts the Spring Boot context and queries the DGS GraphQL schema in process, reading each
 * answer through a JSON path. Before the context starts, organizations.json from the main
 * resources is copied to a temporary file and the moderne.dx.organizations property points at that
 * copy. Tests cover organization lookup, cursor paging of repositories, commit options and the
 * latest build for a repository. The refresh test edits the copy and expects the mutation to
 * reload it.
 */
package io.moderne.dx;

import com.netflix.graphql.dgs.DgsQueryExecutor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest
class RepositoryDataFetcherTest {
    static Path organizations;

    /**
     * Runs before the context is created, so the property is set when beans read it; Spring
     * requires the method to be static.
     */
    @DynamicPropertySource
    static void organizationsFile(DynamicPropertyRegistry registry) throws IOException {
        organizations = Files.copy(Path.of("src/main/resources/organizations.json"),
                Files.createTempFile("organizations", ".json"), StandardCopyOption.REPLACE_EXISTING);
        // The file: prefix makes Spring load the location from the file system instead of the
        // classpath.
        registry.add("moderne.dx.organizations", () -> "file:" + organizations);
    }

    @Autowired
    DgsQueryExecutor dgs;

    <T> T query(String query, String path) {
        // The caller's explicit type witness picks T; a mismatch fails only when the value is
        // used.
        return dgs.executeAndExtractJsonPath(query, path);
    }

    @Test
    void organizations() {
        // Without an id every organization comes back in file order; with one, only the match.
        assertThat(this.<List<String>>query("{ organizations { id } }", "data.organizations[*].id")).containsExactly("default", "spring");
        assertThat(this.<List<String>>query("{ organizations(id: \"spring\") { id } }", "data.organizations[*].id")).containsExactly("spring");
        assertThat(this.<String>query("{ organization(id: \"default\") { name } }", "data.organization.name")).isEqualTo("Default");
        // An unknown id gives null data rather than an error.
        assertThat(this.<Object>query("{ organization(id: \"unknown\") { name } }", "data.organization")).isNull();
    }

    @Test
    void repositoriesPages() {
        // The %s slot takes either nothing or an after argument. With first: 2 over three
        // repositories, the first page holds two paths and the second holds the last one.
        String page = "{ organization(id: \"default\") { repositoriesPages(first: 2%s) { count edges { node { path } } pageInfo { hasNextPage endCursor } } } }";
        String connection = "data.organization.repositoriesPages";
        assertThat(this.<Integer>query(page.formatted(""), connection + ".count")).isEqualTo(3);
        assertThat(this.<List<String>>query(page.formatted(""), connection + ".edges[*].node.path")).containsExactly("example/api", "example/web");
        // The end cursor is passed back exactly as the first page returned it.
        String after = ", after: \"" + query(page.formatted(""), connection + ".pageInfo.endCursor") + "\"";
        assertThat(this.<List<String>>query(page.formatted(after), connection + ".edges[*].node.path")).containsExactly("example/cli");
        assertThat(this.<Boolean>query(page.formatted(after), connection + ".pageInfo.hasNextPage")).isFalse();
    }

    @Test
    void defaultCommitOptions() {
        // Expects the three options in this order.
        assertThat(this.<List<String>>query("{ defaultCommitOptions }", "data.defaultCommitOptions")).containsExactly("Direct", "Branch", "PullRequest");
    }

    @Test
    void latestBuild() {
        String build = "{ latestBuild(repositoryInput: {origin: \"github.com\", path: \"%s\", branch: \"main\"}) { buildId ingested } }";
        assertThat(this.<String>query(build.formatted("example/api"), "data.latestBuild.ingested")).isEqualTo("2025-12-18T00:00:00.000Z");
        // A path with no build yields null rather than an error.
        assertThat(this.<Object>query(build.formatted("example/unknown"), "data.latestBuild")).isNull();
    }

    @Test
    void refreshOrganizations() throws IOException {
        // Renames Spring to Boot in the copy only; the query after the mutation must see Boot, so
        // names are read again from the file on refresh.
        Files.writeString(organizations, Files.readString(organizations).replace("\"Spring\"", "\"Boot\""));
        assertThat(this.<Boolean>query("mutation { refreshOrganizations }", "data.refreshOrganizations")).isTrue();
        assertThat(this.<Object>query("{ organization(id: \"spring\") { name } }", "data.organization.name")).isEqualTo("Boot");
    }
}
