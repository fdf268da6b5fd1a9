/*
 * Lists three association types, each storing a name string equal to its constant identifier,
 * which getName returns.
 */
package jetbrains.exodus.entitystore.metadata;

import org.jetbrains.annotations.NotNull;

public enum AssociationType {
    Directed("Directed"),
    Undirected("Undirected"),
    Aggregation("Aggregation");

    private String name;

    AssociationType(String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
