/*
 * Maps a link prototype entity's two boolean properties, "directed" and "aggregation", to one of
 * three direction kinds and back, and gives each kind a localized display name. get reads
 * "directed" first, so "aggregation" is only consulted for a directed prototype. set always writes
 * both flags together, so they stay in one of the three combinations that get can decode.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Link Direction Type
 */
public enum LinkDirectionType {

    UNDIRECTED("direction.undirected"),
    DIRECTED("derection.directed"),
    AGGREGATION("direction.aggregation");

    private String localizationId;

    LinkDirectionType(String localizationId) {
        this.localizationId = localizationId;
    }

    /**
     * Resolves the message key through the "localizer" bean on every call instead of caching the
     * text.
     */
    public String getName() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(localizationId, new Object[0]);
    }

    /**
     * Example: directed=true and aggregation=false gives DIRECTED, while directed=false gives
     * UNDIRECTED whatever aggregation holds.
     */
    public static LinkDirectionType get(Entity prototype) {
        if (!(Boolean) PrimitiveAssociationSemantics.get(prototype, "directed", Boolean.class, null)) {
            return UNDIRECTED;
        }
        if (!(Boolean) PrimitiveAssociationSemantics.get(prototype, "aggregation", Boolean.class, null)) {
            return DIRECTED;
        }
        return AGGREGATION;
    }

    public static void set(Entity prototype, LinkDirectionType type) {
        // A null type leaves both flags as they were.
        if (type == null) {
            return;
        }
        switch (type) {
            case UNDIRECTED:
                PrimitiveAssociationSemantics.set(prototype, "directed", false, Boolean.class);
                PrimitiveAssociationSemantics.set(prototype, "aggregation", false, Boolean.class);
                break;
            case DIRECTED:
                PrimitiveAssociationSemantics.set(prototype, "directed", true, Boolean.class);
                PrimitiveAssociationSemantics.set(prototype, "aggregation", false, Boolean.class);
                break;
            case AGGREGATION:
                PrimitiveAssociationSemantics.set(prototype, "directed", true, Boolean.class);
                PrimitiveAssociationSemantics.set(prototype, "aggregation", true, Boolean.class);
                break;
        }
    }
}
