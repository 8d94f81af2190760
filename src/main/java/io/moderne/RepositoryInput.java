package io.moderne;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A repository as GraphQL queries name it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RepositoryInput {
    private String origin;
    private String path;
    private String branch;
}
