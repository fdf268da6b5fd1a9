/*
 * Defines the predefined subsystem field, whose values are owned entries in a bundle named
 * "Subsystems" that starts with a single "No subsystem" entry. insertMissingValues moves each
 * project's old subsystem entities into the owned bundle of that project's field. While doing so
 * it carries over their default assignee as the owner and the project's default subsystem as the
 * field's default value, and then detaches the old entities from the project. getNewValueName and
 * checkValue adjust the base class's name mapping and value check for this move.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldBundleImpl;
import jetbrains.charisma.customfields.complex.ownedEnum.OwnedFieldImpl;
import jetbrains.charisma.customfields.complex.ownedEnum.SingleOwnedFieldType;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueSubsystemSuppliedField extends BaseBundleSuppliedField {
  private static final String BUNDLE_NAME = "Subsystems";
  private static final String DEFAULT_SUBSYSTEM = "No subsystem";

  @Override
  protected Entity createValue(String valueName, Entity bundle) {
    // Unlike the enum and state constructors, the owned field constructor takes the bundle first,
    // then the name, then the ordinal, which is one above the bundle's current highest.
    return OwnedFieldImpl.constructor(DnqUtils.cast(bundle, "OwnedFieldBundle"), valueName, ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).getHighestOrdinal(bundle) + 1);
  }

  @Override
  public String getDefaultValueName() {
    return DEFAULT_SUBSYSTEM;
  }

  @Override
  public Entity getFieldBundle() {
    // The wrapper lets the transaction body assign the bundle it finds or creates, which this
    // method then returns.
    final Wrappers._T<Entity> bundle = new Wrappers._T<>(QueryOperations.getFirst(QueryOperations.query(null, "OwnedFieldBundle", new PropertyEqual("name", BUNDLE_NAME))));
    if (EntityOperations.equals(bundle.value, null)) {
      // Looking the bundle up again under the lock and in the new transaction keeps a caller that
      // waited from creating a second "Subsystems" bundle.
      synchronized (this) {
        _Txn.runNew(new _FunctionTypes._void_P0_E0() {
          @Override
          public void invoke() {
            bundle.value = QueryOperations.getFirst(QueryOperations.query(null, "OwnedFieldBundle", new PropertyEqual("name", BUNDLE_NAME)));
            if (EntityOperations.equals(bundle.value, null)) {
              bundle.value = OwnedFieldBundleImpl.constructor(BUNDLE_NAME);
              // The created bundle holds only the default subsystem at ordinal 0.
              OwnedFieldImpl.constructor(bundle.value, DEFAULT_SUBSYSTEM, 0);
            }
          }
        });
      }
    }
    return bundle.value;
  }

  @Override
  protected CustomFieldType getCustomFieldType() {
    return (SingleOwnedFieldType) ServiceLocator.getBean("singleOwnedFieldType");
  }

  @Override
  public byte getAttachBundlePolicy() {
    return 1;
  }

  @Override
  public void insertMissingValues(String oldEntityNameProperty, Iterable<Entity> oldValues) {
    // A pass sets goon to true when its batch held at least one entity, so the loop ends after the
    // first batch that comes back empty.
    boolean goon = true;
    int entitiesProcessed = 0;
    // handle old values in batches of 1000, committing after each one
    while (goon) {
      goon = false;
      // The take count simplifies to 1000, so each pass skips the entities handled so far and
      // takes the next 1000: the first pass takes 0 to 999, the second starts at 1000.
      for (Entity projectSubsystem : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(oldValues, entitiesProcessed), entitiesProcessed + 1000 - entitiesProcessed)).toListSequence()) {
        Entity p = AssociationSemantics.getToOne(projectSubsystem, "project");
        // Each old subsystem is placed in the bundle of its own project's field, which is cast to
        // a bundle project field.
        final Entity field = DnqUtils.cast(getProjectField(p, true), "BundleProjectCustomField");
        final String oldValueName = PrimitiveAssociationSemantics.get(projectSubsystem, oldEntityNameProperty, String.class, null);
        String newValueName = getNewValueName(oldValueName);
        Entity correspondingField = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children"), "Field",
          new PropertyEqual("name", newValueName)));
        // An old name with no matching child in the project's bundle gets a new owned entry after
        // the highest ordinal, owned by the old subsystem's default assignee.
        if (EntityOperations.equals(correspondingField, null)) {
          final Entity owner = AssociationSemantics.getToOne(projectSubsystem, "defaultAssignee");
          correspondingField = OwnedFieldImpl.constructor(DnqUtils.cast(AssociationSemantics.getToOne(field, "bundle"), "OwnedFieldBundle"), newValueName, ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "FieldBundle")).getHighestOrdinal(AssociationSemantics.getToOne(field, "bundle")) + 1, owner);
        }
        Entity defaultProjectSubsystem = AssociationSemantics.getToOne(p, "defaultSubsystem");
        // The project's default subsystem is matched by name, so the field's default value becomes
        // the bundle entry for that name.
        if (!(EntityOperations.equals(defaultProjectSubsystem, null)) && Objects.equals(PrimitiveAssociationSemantics.get(defaultProjectSubsystem, "name", null), oldValueName)) {
          List<Entity> defaultValues = ListSequence.fromListAndArray(new ArrayList<>(), new Entity[]{correspondingField});
          ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField")).setDefaultValues(defaultValues, field);
        }
        // Cleared only when the processed entity is the project's default.
        if (EntityOperations.equals(defaultProjectSubsystem, projectSubsystem)) {
          DirectedAssociationSemantics.setToOne(p, "defaultSubsystem", null);
        }
        // The old entity is detached from the project's subsystems only after its name and owner
        // have been carried into the bundle.
        DirectedAssociationSemantics.removeToMany(p, "subsystems", projectSubsystem);
        goon = true;
        entitiesProcessed += 1;
        // The intermediate commit runs once for each processed entity, not once per batch of 1000.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      }
    }
  }

  @Override
  public String getNewValueName(final String oldValueName) {
    // Old names that equal "No Subsystem" ignoring case, such as "NO SUBSYSTEM", map to the
    // default entry "No subsystem"; any other name goes through the base mapping.
    return "No Subsystem".equalsIgnoreCase(oldValueName) ? "No subsystem" : super.getNewValueName(oldValueName);
  }

  @Override
  public boolean checkValue(final Entity issue, final Entity oldEntity) {
    // An old value passes only when it belongs to the same project as the issue.
    return EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(oldEntity, "project"));
  }

  @Override
  protected Entity createBundle(String bundleName) {
    return OwnedFieldBundleImpl.constructor(bundleName);
  }

  @Override
  protected boolean bundleMatchesType(Entity bundle) {
    // Only owned field bundles can be used for this field.
    return DnqUtils._instanceOf(bundle, "OwnedFieldBundle");
  }
}
