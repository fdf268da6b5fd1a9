/*
 * Adapts the generic bundle query builder to build entities by supplying each build entity's
 * "name" property as the field name it needs.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.BundleQueryBuilder;
import jetbrains.exodus.entitystore.Entity;

public class BuildQueryBuilder extends BundleQueryBuilder<Entity> {
    protected String getFieldName(Entity fieldValue) {
        return (String) PrimitiveAssociationSemantics.get(fieldValue, "name", String.class, null);
    }
}
