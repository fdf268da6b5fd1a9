/*
 * Persistent-class implementation for "ShortcutsJSON" entities, each holding an id, a title and a
 * to-one "data" file. run() registers this instance under the entity type. The static constructor
 * methods then fetch that registered instance and dispatch to the matching _constructor, so
 * registration must come first. Sets are created as the default set (no data file), from a local
 * File, or from an uploaded DiskFileItem. update rewrites the content of an existing data file.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.File;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;

public class ShortcutsJSONImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "ShortcutsJSON";

  /**
   * Id given to the set built by the no-argument constructor; it has no "data" link.
   */
  public static String DEFAULT_ID = "Default";

  public ShortcutsJSONImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "id", DEFAULT_ID, String.class);
    // The title is localized once, at creation, and stored as a fixed string.
    PrimitiveAssociationSemantics.set(entity, "title", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SuppliedShortcuts.Default", new Object[0]), String.class);
    return entity;
  }

  protected Entity _constructor(final File content, final String name, final String title, final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "id", name, String.class);
    DirectedAssociationSemantics.setToOne(entity, "data", PersistentFileImpl.constructor(content, name));
    PrimitiveAssociationSemantics.set(entity, "title", title, String.class);
    return entity;
  }

  protected Entity _constructor(final DiskFileItem content, final String title, final String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // The uploaded file's name doubles as the set's id.
    PrimitiveAssociationSemantics.set(entity, "id", content.getName(), String.class);
    DirectedAssociationSemantics.setToOne(entity, "data", PersistentFileImpl.constructor(content));
    PrimitiveAssociationSemantics.set(entity, "title", title, String.class);
    return entity;
  }

  /**
   * An existing id is kept, and only a missing one is filled from name. The blob is replaced on
   * the already-linked data entity rather than on a new file entity.
   */
  void update(final File content, final String name, final String title, Entity _this) {
    if (PrimitiveAssociationSemantics.<String>get(_this, "id", String.class, null) == null) {
      PrimitiveAssociationSemantics.set(_this, "id", name, String.class);
    }
    PrimitiveAssociationSemantics.setBlob(AssociationSemantics.<Entity>getToOne(_this, "data"), "content", content);
    PrimitiveAssociationSemantics.set(_this, "title", title, String.class);
  }

  static Entity constructor() {
    return ((ShortcutsJSONImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  static Entity constructor(File content, String name, String title) {
    return ((ShortcutsJSONImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, name, title, __ENTITY_TYPE__);
  }

  static Entity constructor(DiskFileItem content, String title) {
    return ((ShortcutsJSONImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(content, title, __ENTITY_TYPE__);
  }

  /**
   * Takes the first entity whose id matches, so with duplicate ids only one title is ever
   * returned.
   */
  static String getTitleById(String id) {
    return PrimitiveAssociationSemantics.<String>get(QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new PropertyEqual("id", id))), "title", String.class, null);
  }
}
