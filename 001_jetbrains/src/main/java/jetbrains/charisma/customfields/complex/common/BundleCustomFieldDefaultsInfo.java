/*
 * Holds the editable default settings of a bundle custom field: bundle, attach policy, whether the
 * field can be empty, the empty-field text and the default values. The constructor loads them from
 * an existing defaults entity, or calls initDefault when there is none. create writes them into a
 * new defaults entity inside a transaction and attaches it to a prototype. getEditedDefaults
 * writes them into the existing entity, or a newly constructed one, inside a transient session.
 * Both paths copy the values through populateDefaults.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.ui.prototypeMaster.ModifiableDefaultsInfo;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class BundleCustomFieldDefaultsInfo extends ModifiableDefaultsInfo<Entity> {
  /**
   * Backing store for the default values. clearDefaultValues sets it to an empty "Field" query
   * rather than null, so it stays iterable after a clear.
   */
  private Iterable<Entity> fields;
  private Entity defaults;

  public BundleCustomFieldDefaultsInfo(Entity defaults) {
    this.defaults = defaults;

    if(!EntityOperations.<Entity>equals(defaults, null)) {
      initFrom(defaults);
    } else {
      initDefault();
    }
  }

  private void initFrom(Entity defaults) {
    bundle = ((Entity) AssociationSemantics.getToOne(defaults, "bundle"));
    // Unset stored properties fall back to the values passed here: policy 0, empty allowed true,
    // and null empty-field text.
    setAttachBundlePolicy(PrimitiveAssociationSemantics.<Byte>get(defaults, "attachBundlePolicy", Byte.class, (byte) 0).byteValue());
    setCanBeEmpty(PrimitiveAssociationSemantics.<Boolean>get(defaults, "canHaveNullValue", Boolean.class, true).booleanValue());
    setEmptyFieldText(PrimitiveAssociationSemantics.<String>get(defaults, "nullValueText", String.class, null));

    // Default values are read through the defaultValues link, sorted by that link's stored
    // element-order property.
    setDefaultValues(QueryOperations.<Entity>query(AssociationSemantics.<Entity>getToMany(defaults, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)));
  }

  @Override
  public Entity create(final Entity prototype) {
    // The holder lets the anonymous transaction body store the new entity so that it can be
    // returned once _Txn.run finishes.
    final Wrappers._T<Entity> newDefaults = new Wrappers._T<Entity>();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        Entity bundle = DnqUtils.<Entity>cast(BundleCustomFieldDefaultsInfo.this.getBundle(), "FieldBundle");

        newDefaults.value = BundleCustomFieldDefaultsImpl.constructor(bundle);
        // The new defaults entity is linked to the prototype as an aggregated one-to-one, under
        // "defaults" on the prototype and "prototype" on the defaults.
        AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", newDefaults.value);
        BundleCustomFieldDefaultsInfo.this.populateDefaults(newDefaults.value);
      }
    });
    return newDefaults.value;
  }

  @Override
  public Entity getEditedDefaults() {
    // The method commits or aborts the transient session only if it opened it. An already active
    // session is left for its owner to finish.
    boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession transientSession = DnqUtils.beginTransientSession();
    boolean failed = true;

    try {
      if(EntityOperations.<Entity>equals(defaults, null)) {
        // With no defaults entity and no policy, null is returned while failed is still true, so a
        // session this method owns is aborted, not committed.
        if(hasNoPolicy()) {
          return null;
        }

        defaults = BundleCustomFieldDefaultsImpl.constructor();
      }

      Entity bundle = DnqUtils.<Entity>cast(getBundle(), "FieldBundle");
      DirectedAssociationSemantics.setToOne(defaults, "bundle", bundle);
      populateDefaults(defaults);

      // Set only after every write succeeds. An exception anywhere above leaves it true, and the
      // finally block then aborts the session.
      failed = false;
    } finally {
      if(ownsSession && transientSession.isOpened()) {
        if(failed) {
          transientSession.abort();
        } else {
          transientSession.commit();
        }
      }
    }

    return defaults;
  }

  /**
   * The three scalar settings are copied first. The default values are then handed to the entity's
   * own persistent class to store.
   */
  private void populateDefaults(Entity defaults) {
    PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", getAttachBundlePolicy(), Byte.class);
    PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", getCanBeEmpty(), Boolean.class);
    PrimitiveAssociationSemantics.set(defaults, "nullValueText", getEmptyFieldText(), String.class);

    ((BundleCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(defaults, "BundleCustomFieldDefaults")).setDefaultValues(getDefaultValues(), defaults);
  }

  @Override
  public void clearDefaultValues() {
    fields = QueryOperations.empty("Field");
  }

  @Override
  public void setDefaultValues(Iterable<Entity> values) {
    fields = values;
  }

  @Override
  public Iterable<Entity> getDefaultValues() {
    return fields;
  }
}
