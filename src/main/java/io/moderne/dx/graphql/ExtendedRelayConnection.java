/*
 * Pages a reactive source as a Relay connection that also carries the total node count.
 * getConnection turns the first and after arguments into an offset and limit, asks the page
 * function for those nodes, zips them with the count, and gives each edge a cursor for its
 * absolute offset.
 */
package io.moderne.dx.graphql;

import graphql.relay.ConnectionCursor;
import graphql.relay.DefaultConnection;
import graphql.relay.DefaultConnectionCursor;
import graphql.relay.DefaultEdge;
import graphql.relay.DefaultPageInfo;
import graphql.relay.Edge;
import graphql.relay.PageInfo;
import graphql.schema.DataFetchingEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import lombok.Getter;
import lombok.Value;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * A relay connection with the count of all its nodes. Cursors are opaque offsets.
 */
@Getter
public class ExtendedRelayConnection<T> extends DefaultConnection<T> {
    private final long count;

    public ExtendedRelayConnection(List<Edge<T>> edges, PageInfo pageInfo, long count) {
        super(edges, pageInfo);
        this.count = count;
    }

    /**
     * The page that the arguments {@code first} and {@code after} select: all nodes after the
     * cursor, or from the first, up to {@code first} of them.
     */
    public static <T> Mono<ExtendedRelayConnection<T>> getConnection(DataFetchingEnvironment dfe, Mono<Long> count,
                                                                     Function<Page, Flux<T>> page) {
        Integer first = dfe.getArgument("first");
        String after = dfe.getArgument("after");
        // A cursor is the Base64 of its node's decimal offset, so after decodes to that offset and
        // the page starts one past it: a cursor for offset 4 gives offset 5.
        int offset = after == null ? 0 : Integer.parseInt(new String(Base64.getDecoder().decode(after), StandardCharsets.UTF_8)) + 1;
        // A missing first means no limit, passed on as Integer.MAX_VALUE.
        return count.zipWith(page.apply(new Page(offset, first == null ? Integer.MAX_VALUE : first)).collectList(), (total, nodes) -> {
            List<Edge<T>> edges = new ArrayList<>();
            for (T node : nodes) {
                edges.add(new DefaultEdge<>(node, cursor(offset + edges.size())));
            }
            // Start and end cursors are those of the first and last edge, null for an empty page;
            // with offset 5, three nodes and a total of 10, hasPreviousPage is true and
            // hasNextPage is 8 < 10, true.
            return new ExtendedRelayConnection<>(edges, new DefaultPageInfo(
                    edges.isEmpty() ? null : edges.get(0).getCursor(),
                    edges.isEmpty() ? null : edges.get(edges.size() - 1).getCursor(),
                    offset > 0,
                    offset + edges.size() < total), total);
        });
    }

    private static ConnectionCursor cursor(int offset) {
        return new DefaultConnectionCursor(Base64.getEncoder().encodeToString(String.valueOf(offset).getBytes(StandardCharsets.UTF_8)));
    }

    @Value
    public static class Page {
        int offset;
        int limit;
    }
}
