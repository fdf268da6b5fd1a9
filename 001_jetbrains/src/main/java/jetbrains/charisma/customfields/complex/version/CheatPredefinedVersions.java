/*
 * Picks out version custom fields by the lower-cased name of their prototype, treating names
 * starting with "affect" or "fix" specially. The helpers decide whether released versions are
 * listed first, whether a command sets a fix version, and which project field holds fix versions.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CheatPredefinedVersions {
  public static boolean showReleasedVersionsFirst(final jetbrains.exodus.entitystore.Entity fieldPrototype) {
    // Compares case-insensitively, so a prototype named "Affected versions" gives true.
    return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(fieldPrototype, "prototype"), "name", String.class, null).toLowerCase().startsWith("affect");
  }

  public static boolean shouldSetValueWhenExecutingCommand(final CategorizedCustomField field, final Iterable<? extends Object> newValues, final PredefinedCommandType predefinedCommandType) {
    // All three must hold: no predefined command type, at most one new value (zero also passes),
    // and a prototype name starting with "fix".
    return predefinedCommandType == null && Sequence.fromIterable(newValues).count() <= 1 && PrimitiveAssociationSemantics.get(field.getCustomFieldPrototype(), "name", String.class, null).toLowerCase().startsWith("fix");
  }

  public static jetbrains.exodus.entitystore.Entity getFixForVersionCustomField(final jetbrains.exodus.entitystore.Entity project) {
    Iterable<jetbrains.exodus.entitystore.Entity> projectFields = Sequence.fromIterable(AssociationSemantics.getToMany(project, "fields")).where(new IWhereFilter<Entity>() {
      @Override
      public boolean accept(Entity it) {
        // A field qualifies only when its prototype name starts with "fix" and its type is the
        // single-version or the multi-version type bean. The parentheses make both type tests
        // depend on the name test.
        return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "prototype"), "name", String.class, null).toLowerCase().startsWith("fix") && (((AbstractCustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype"))).getType(AssociationSemantics.getToOne(it, "prototype")) == ((SingleVersionFieldType) ServiceLocator.getBean("singleVersionFieldType")) || ((AbstractCustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "prototype"), "AbstractCustomFieldPrototype"))).getType(AssociationSemantics.getToOne(it, "prototype")) == ((MultiVersionFieldType) ServiceLocator.getBean("multiVersionFieldType")));
      }
    });
    // When no field qualifies the result is null. When several qualify, the first in the project's
    // field order wins, cast to BundleProjectCustomField.
    Entity fixForField = QueryOperations.getFirst(projectFields);
    return DnqUtils.cast(fixForField, "BundleProjectCustomField");
  }
}
