/*
 * Decides which issue properties are shown, either by testing bits of a mask or, for a custom
 * field, by combining its default visibility with explicit hidden and shown sets.
 */
package jetbrains.charisma.smartui.dto;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;

public class PropertyVisibilityDTO {
    private final int mask;
    private Set<Entity> hiddenFields;
    private Set<Entity> shownFields;

    public PropertyVisibilityDTO(int mask, Set<Entity> hiddenFields, Set<Entity> shownFields) {
        this.mask = mask;
        this.hiddenFields = hiddenFields;
        this.shownFields = shownFields;
    }

    /**
     * True when any bit is shared. With mask 5, isVisible(4) is true and isVisible(2) is false.
     */
    public boolean isVisible(int mask) {
        return (this.mask & mask) != 0;
    }

    /**
     * A field visible by default stays visible unless it is in hiddenFields. A field hidden by
     * default is visible only if it is in shownFields.
     */
    public boolean isVisible(Entity customFieldPrototype) {
        Boolean defaultVisibility = (Boolean) PrimitiveAssociationSemantics.get(customFieldPrototype, "defaultVisibility", Boolean.class, null);
        return defaultVisibility ? !hiddenFields.contains(customFieldPrototype) : shownFields.contains(customFieldPrototype);
    }
}
