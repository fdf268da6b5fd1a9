/*
 * Migrates stored project custom fields and field defaults of four legacy entity types into
 * bundle-based entities, then drops the legacy types. apply first registers stub metadata for the
 * legacy types. It then rewrites every project field and defaults entity into a
 * BundleProjectCustomField or BundleCustomFieldDefaults and flushes the session. Next it restores
 * the metadata snapshot taken before the stubs were added, deletes the legacy entity types from
 * the store and records the refactoring as applied. The oldMetadata field carries that snapshot
 * from addFakeMetadata to removeFakeMetadata, so the two must run in that order within one apply
 * call.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.metadata.EntityMetaData;
import jetbrains.exodus.entitystore.metadata.EntityMetaDataImpl;
import jetbrains.exodus.entitystore.metadata.ModelMetaData;
import jetbrains.exodus.entitystore.metadata.ModelMetaDataImpl;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringCustomFieldsGeneralizing extends Refactoring {

  /**
   * Maps each legacy project field type to the name of its link to the field bundle, pairing keys
   * and values by position, so "StateProjectCustomField" reads its bundle through "stateBundle".
   * The key set also names the types that are stubbed and later deleted.
   */
  private static final Map<String, String> PROJECT_CUSTOM_FIELDS = MapSequence.<String, String>fromMapAndKeysArray(new HashMap<String, String>(), "EnumProjectCustomField", "BuildProjectCustomField", "StateProjectCustomField", "VersionProjectCustomField").<String, String>withValues("bundle", "buildBundle", "stateBundle", "versionsBundle");
  /**
   * Legacy defaults types; each entity of these types is rewritten into a
   * BundleCustomFieldDefaults, and the types are stubbed and deleted together with the map keys.
   */
  private static final String[] CUSTOM_FIELD_DEFAULTS = new String[]{"BuildFieldDefaults", "StateFieldDefaults", "EnumFieldDefaults", "VersionProjectFieldDefaults"};

  @Override
  public void apply(Entity context) {
    // The stubs are registered before any query on the legacy types, and the same combined type
    // list is passed to removeLegacyEntityTypes further down.
    addFakeMetadata(SetSequence.fromSet(MapSequence.fromMap(PROJECT_CUSTOM_FIELDS).keySet()).<String>concat(Sequence.fromIterable(Sequence.<String>fromArray(CUSTOM_FIELD_DEFAULTS))));

    if (log.isInfoEnabled()) {
      log.info("RCFG: Replacing ProjectCustomFields");
    }
    replaceExistingProjectFields();

    if (log.isInfoEnabled()) {
      log.info("RCFG: Replacing CustomFieldDefaults");
    }
    replaceCustomFieldDefaults();

    // Pending changes, including the deletes of legacy entities, are written while the stub
    // metadata is still registered; removeFakeMetadata comes only after this flush.
    DnqUtils.getCurrentTransientSession().flush();

    removeFakeMetadata();

    if (log.isInfoEnabled()) {
      log.info("RCFG: Removing legacy CF Entity Types");
    }
    // Types are deleted only after the metadata snapshot is restored, so the stubs are already
    // gone from the model when the store drops the types.
    removeLegacyEntityTypes(SetSequence.fromSet(MapSequence.fromMap(PROJECT_CUSTOM_FIELDS).keySet()).<String>concat(Sequence.fromIterable(Sequence.<String>fromArray(CUSTOM_FIELD_DEFAULTS))));

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(context, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), context);
  }

  /**
   * For every legacy field type, each field is detached from its prototype's instances and its
   * project's fields. It is then replaced by a new bundle field built from the same project and
   * prototype, which takes the old bundle, null value text and ordinal, and the old entity is
   * deleted.
   */
  private void replaceExistingProjectFields() {
    for (IMapping<String, String> pcfName : MapSequence.<String, String>fromMap(PROJECT_CUSTOM_FIELDS)) {
      Iterable<Entity> fields = QueryOperations.<String>queryGetAll(pcfName.key());
      // The query result is copied to a list first because each entity is deleted inside this
      // loop.
      for (Entity f : Sequence.fromIterable(fields).toListSequence()) {
        Entity fProject = DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(f, "project"), "Project");
        Entity fPrototype = DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(f, "prototype"), "CustomFieldPrototype");
        DirectedAssociationSemantics.<Entity, Entity>removeToMany(fPrototype, "instances", f);
        AggregationAssociationSemantics.<Entity, Entity>removeOneToMany(fProject, "fields", "project", f);

        Entity bpcf = BundleProjectCustomFieldImpl.constructor(fProject, fPrototype);
        // The bundle is read through the per-type link name, for example "versionsBundle" for a
        // VersionProjectCustomField.
        DirectedAssociationSemantics.<Entity, Entity>setToOne(bpcf, "bundle", DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(f, (String) pcfName.value()), "FieldBundle"));
        // A missing source value is replaced with the prototype's generated empty field text.
        PrimitiveAssociationSemantics.<Entity, String>set(bpcf, "nullValueText", (String) PrimitiveAssociationSemantics.<Entity, String>get(f, "nullValueText", String.class, null), String.class);
        if (PrimitiveAssociationSemantics.<Entity, String>get(bpcf, "nullValueText", String.class, null) == null) {
          PrimitiveAssociationSemantics.<Entity, String>set(bpcf, "nullValueText", ProjectCustomFieldImpl.generateEmptyFieldText(fPrototype), String.class);
        }

        // The ordinal is copied as read, so the new field gets null when the old field has none.
        PrimitiveAssociationSemantics.<Entity, Integer>set(bpcf, "ordinal", (Integer) PrimitiveAssociationSemantics.<Entity, Integer>get(f, "ordinal", Integer.class, null), Integer.class);

        f.delete();
      }
    }
  }

  /**
   * Each old defaults entity hands its bundle and its attachBundlePolicy (0 when unset) to a new
   * BundleCustomFieldDefaults. The new entity then replaces it as the aggregated defaults of its
   * parent prototype, and the old entity is deleted; the list copy lets deletion happen inside the
   * loop.
   */
  private void replaceCustomFieldDefaults() {
    for (String cfDefault : CUSTOM_FIELD_DEFAULTS) {
      Iterable<Entity> defaults = QueryOperations.<String>queryGetAll(cfDefault);
      for (Entity cfd : Sequence.fromIterable(defaults).toListSequence()) {
        Entity bcfd = BundleCustomFieldDefaultsImpl.constructor(DnqUtils.<Entity>cast(AssociationSemantics.<Entity>getToOne(cfd, "bundle"), "FieldBundle"));
        PrimitiveAssociationSemantics.<Entity, Byte>set(bcfd, "attachBundlePolicy", (Byte) PrimitiveAssociationSemantics.<Entity, Byte>get(cfd, "attachBundlePolicy", Byte.class, (byte) 0), Byte.class);
        Entity prototype = DnqUtils.<Entity>cast(AggregationAssociationSemantics.<Entity>getParent(cfd), "CustomFieldPrototype");
        AggregationAssociationSemantics.<Entity, Entity>setOneToOne(prototype, "defaults", "prototype", bcfd);
        cfd.delete();
      }
    }
  }

  /**
   * Snapshots the registered entity metadata into oldMetadata before adding one stub per type, so
   * the later restore removes just the stubs.
   */
  private void addFakeMetadata(Iterable<String> types) {
    oldMetadata = Sequence.fromIterable(((ModelMetaDataImpl) ServiceLocator.<ModelMetaData>getBean("modelMetaData")).getEntitiesMetaData()).toListSequence();
    for (String type : Sequence.fromIterable(types)) {
      ((ModelMetaDataImpl) ServiceLocator.<ModelMetaData>getBean("modelMetaData")).addEntityMetaData(new RefactoringCustomFieldsGeneralizing.StubEntityMetadata(type));
    }
  }

  /**
   * Replaces the model's metadata with the snapshot; oldMetadata is still null unless
   * addFakeMetadata ran first.
   */
  private void removeFakeMetadata() {
    ((ModelMetaDataImpl) ServiceLocator.<ModelMetaData>getBean("modelMetaData")).setEntityMetaDatas(SetSequence.fromSetWithValues(new HashSet(), oldMetadata));
  }

  private void removeLegacyEntityTypes(Iterable<String> types) {
    for (String type : Sequence.fromIterable(types)) {
      ((TransientEntityStore) ServiceLocator.<TransientEntityStore>getBean("transientEntityStore")).deleteEntityTypeRefactoring(type);
    }
  }

  /**
   * Metadata carrying only a type name, which is what addFakeMetadata registers for each legacy
   * type.
   */
  private static class StubEntityMetadata extends EntityMetaDataImpl {

    public StubEntityMetadata(String type) {
      setType(type);
    }
  }

  protected static Log log = LogFactory.getLog(RefactoringCustomFieldsGeneralizing.class);

  /**
   * Written by addFakeMetadata and read by removeFakeMetadata during a single apply.
   */
  private List<EntityMetaData> oldMetadata = null;
}
