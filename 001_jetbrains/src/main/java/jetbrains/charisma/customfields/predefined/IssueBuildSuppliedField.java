/*
 * Build field backed by the single-build type, whose values are elements of a bundle, with "Next
 * Build" as empty text and null values allowed. getFieldBundle finds or creates the shared
 * "Builds" bundle, and insertMissingValues turns old per-project build entities into elements of
 * the project field's bundle, taking them off the project as it goes. checkValue accepts an old
 * build only from the issue's own project.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.build.BuildImpl;
import jetbrains.charisma.customfields.complex.build.BuildsBundleImpl;
import jetbrains.charisma.customfields.complex.build.SingleBuildFieldType;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueBuildSuppliedField extends BaseBundleSuppliedField {
    private static final String EMPTY_FIELD_TEXT = "Next Build";
    private static final String BUNDLE_NAME = "Builds";

    @Override
    protected CustomFieldType getCustomFieldType() {
        return (SingleBuildFieldType) ServiceLocator.getBean("singleBuildFieldType");
    }

    @Override
    protected Entity createValue(String valueName, Entity bundle) {
        // Value creation is delegated to the bundle, which adds an element with this name.
        return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(valueName, bundle);
    }

    @Override
    public String getDefaultValueName() {
        // No default value name, so no build is preselected.
        return null;
    }

    public Entity getFieldBundle() {
        // The wrapper lets the transaction closure below assign the result.
        final Wrappers._T<Entity> bundle = new Wrappers._T<Entity>(QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle", new PropertyEqual("name", BUNDLE_NAME))));
        if (EntityOperations.equals(bundle.value, null)) {
            // After the lock is taken the query is run again in a new transaction, so a bundle
            // created meanwhile by another caller on this object is reused rather than duplicated.
            synchronized (this) {
                _Txn.runNew(new _FunctionTypes._void_P0_E0() {
                    public void invoke() {
                        bundle.value = QueryOperations.getFirst(QueryOperations.query(null, "FieldBundle", new PropertyEqual("name", BUNDLE_NAME)));
                        if (EntityOperations.equals(bundle.value, null)) {
                            bundle.value = BuildsBundleImpl.constructor(BUNDLE_NAME);
                        }
                    }
                });
            }
        }

        return bundle.value;
    }

    @Override
    protected boolean canHaveNullValue() {
        return true;
    }

    @Override
    public String getEmptyFieldText() {
        return EMPTY_FIELD_TEXT;
    }

    @Override
    public byte getAttachBundlePolicy() {
        // Policy 1 is returned here, where the assignee field stores 2 in its defaults.
        return 1;
    }


    @Override
    public void insertMissingValues(final String oldEntityNameProperty, final Iterable<Entity> oldValues) {
        boolean goon = true;
        int entitiesProcessed = 0;
        while (goon) {
            goon = false;
            // Each pass takes up to 1000 old values, skipping the number processed so far
            // (entitiesProcessed + 1000 - entitiesProcessed is always 1000); the loop stops after
            // a pass that yields none.
            for (final Entity oldBuild : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(oldValues, entitiesProcessed), entitiesProcessed + 1000 - entitiesProcessed)).toListSequence()) {
                Entity project = AssociationSemantics.getToOne(oldBuild, "project");
                // The project field is created when absent, so every project that owns an old
                // build ends up with the field.
                Entity field = DnqUtils.cast(getProjectField(project, true), "BundleProjectCustomField");
                String oldValueName = PrimitiveAssociationSemantics.get(oldBuild, oldEntityNameProperty, String.class, null);
                final String newValueName = getNewValueName(oldValueName);
                // A new build is made only when the bundle has no child named after the mapped
                // name; the old ordinal and assembleDate are copied over.
                Entity correspondingField = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(AssociationSemantics.getToOne(field, "bundle"), "children"), "Field", new PropertyEqual("name", newValueName)));
                if (EntityOperations.equals(correspondingField, null)) {
                    Entity newBuild = BuildImpl.constructor(PrimitiveAssociationSemantics.get(oldBuild, "ordinal", Integer.class, null).intValue(), newValueName, DnqUtils.cast(AssociationSemantics.getToOne(field, "bundle"), "BuildsBundle"));
                    PrimitiveAssociationSemantics.set(newBuild, "assembleDate", (Long) PrimitiveAssociationSemantics.get(oldBuild, "assembleDate", null));
                }
                // The old build leaves the project's builds whether or not a new one was created.
                DirectedAssociationSemantics.removeToMany(project, "builds", oldBuild);
                goon = true;
                entitiesProcessed++;
                // Committing after each entity keeps each transaction small over a long migration.
                DnqUtils.getCurrentTransientSession().intermediateCommit();
            }
        }
    }

    @Override
    public boolean checkValue(Entity issue, Entity oldEntity) {
        // Both the issue and the old entity must point to the same project entity.
        return EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), AssociationSemantics.getToOne(oldEntity, "project"));
    }

  @Override
  protected Entity createBundle(String bundleName) {
    // New bundles for this field are builds bundles with the given name.
    return BuildsBundleImpl.constructor(bundleName);
  }

  @Override
  protected boolean bundleMatchesType(Entity bundle) {
    // Only a builds bundle is accepted as this field's bundle.
    return DnqUtils._instanceOf(bundle, "BuildsBundle");
  }
}
