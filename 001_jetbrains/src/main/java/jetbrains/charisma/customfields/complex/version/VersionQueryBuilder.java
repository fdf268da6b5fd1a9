/*
 * Bundle query builder for version values that uses each version's "name" property as its field
 * name in a query.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.BundleQueryBuilder;
import jetbrains.exodus.entitystore.Entity;

public class VersionQueryBuilder extends BundleQueryBuilder<Entity> {
    @Override
    protected String getFieldName(Entity fieldValue) {
        return PrimitiveAssociationSemantics.get(fieldValue, "name", String.class, null);
    }
}
