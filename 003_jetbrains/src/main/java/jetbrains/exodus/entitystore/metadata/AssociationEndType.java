/*
 * Enumerates four kinds of association end. Each constant holds a name string equal to its own
 * identifier, and getName returns it.
 */
package jetbrains.exodus.entitystore.metadata;

import org.jetbrains.annotations.NotNull;

public enum AssociationEndType {
    UndirectedAssociationEnd("UndirectedAssociationEnd"),

    DirectedAssociationEnd("DirectedAssociationEnd"),

    ParentEnd("ParentEnd"),

    ChildEnd("ChildEnd");


    public String name;

    private AssociationEndType(String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }
}
