/*
 * Manages the stored shortcut schemes, the "ShortcutsJSON" entities, and which of them is active.
 * The active scheme is chosen by the "serverShortcuts" id on the applicationMetaData bean, and the
 * bean "defaultSuppliedShortcuts" supplies the fallback. install loads every bundled JSON resource
 * into an entity matched by file name. manuallyInstall stores an uploaded file, settling clashes
 * by file name and by title. delete removes a scheme and switches back to the default when the
 * active one is removed.
 */
package jetbrains.charisma.smartui.shortcuts;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.Resource;

public class SuppliedShortcuts {

  /**
   * Returns the entity whose id equals serverShortcuts, but only when that value is non-empty and
   * some stored scheme has that id; otherwise it returns getDefaults(). For example, a stored
   * "abc" with no matching entity yields the default.
   */
  static Entity getCurrentShortcutsJSON() {
    String current = ((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "serverShortcuts", String.class, null));
    // Scanning all ids first means the id query below runs only when a match is certain to exist.
    if (current != null && current.length() > 0 && Sequence.fromIterable(QueryOperations.queryGetAll("ShortcutsJSON")).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "id", String.class, null));
      }
    }).contains(current)) {
      return QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new PropertyEqual("id", current)));
    }
    return getDefaults();
  }

  /*package*/
  static String getCurrentShortcutsId() {
    // Gives the default scheme's id whenever the stored id is empty or matches nothing.
    return ((String) PrimitiveAssociationSemantics.get(getCurrentShortcutsJSON(), "id", String.class, null));
  }

  /*package*/
  static Iterable<String> getAvailableShortcutsList() {
    // Yields one id per stored scheme, including the default.
    return Sequence.fromIterable(QueryOperations.queryGetAll("ShortcutsJSON")).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return ((String) PrimitiveAssociationSemantics.get(it, "id", String.class, null));
      }
    });
  }

  /**
   * Collects every .json file inside any "shortcuts" directory across all classpath roots, and
   * wraps IOException as an unchecked exception.
   */
  private static Iterable<Resource> getResources() {
    try {
      return Sequence.fromArray(ServiceLocator.getResources("classpath*:**/shortcuts/*.json"));
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Resources with a file: URL are used in place; any other resource, such as one inside a jar, is
   * copied to a temp file. That temp file uses the filename as its prefix and gets a ".tmp"
   * suffix, because the suffix is null. Files.createTempFile rejects prefixes shorter than three
   * characters.
   */
  private static File getShortcutsFile(Resource resource) throws IOException, FileNotFoundException {
    File shortcutsFile;
    if ("file".equals(resource.getURL().getProtocol())) {
      shortcutsFile = resource.getFile();
    } else {
      shortcutsFile = File.createTempFile(resource.getFilename(), null);
      final FileOutputStream out = new FileOutputStream(shortcutsFile);
      IOUtils.copy(resource.getInputStream(), out);
      out.close();
    }
    return shortcutsFile;
  }

  /*package*/
  static void install() {
    try {
      for (final Resource resource : Sequence.fromIterable(getResources())) {
        _Txn.run(new _FunctionTypes._void_P0_E1<IOException>() {
          public void invoke() throws IOException {
            // The parsed title is used whether the entity is created or updated.
            Shortcuts shc = ShortcutsUtil.readShortcuts(resource.getInputStream());

            // The key is the name of the linked PersistentFile, so two resources with the same
            // file name resolve to the same entity and the later one overwrites it.
            Entity json = QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new LinksEqualDecorator("data", new PropertyEqual("name", resource.getFilename()), "PersistentFile")));
            if (EntityOperations.equals(json, null)) {
              json = ShortcutsJSONImpl.constructor(getShortcutsFile(resource), resource.getFilename(), shc.getTitle());
            } else {
              ShortcutsJSONImpl.class.cast(DnqUtils.getPersistentClassInstance(json, "ShortcutsJSON")).update(getShortcutsFile(resource), resource.getFilename(), shc.getTitle(), json);
            }
          }
        });
      }
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Has three outcomes. If the file name already exists, that entity's content and title are
   * replaced. If only the title exists, a new entity replaces the old one. Otherwise a new entity
   * is created. In each case at most one scheme keeps the given title.
   */
  public static Entity manuallyInstall(final DiskFileItem file, String title) {
    Entity withSameFileName = QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new LinksEqualDecorator("data", new PropertyEqual("name", file.getName()), "PersistentFile")));
    Entity withSameTitle = QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new PropertyEqual("title", title)));
    Entity updatedItem;
    if (!EntityOperations.equals(withSameFileName, null)) {
      PersistentFileImpl.class.cast(DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(withSameFileName, "data"), "PersistentFile")).setContent(file, AssociationSemantics.getToOne(withSameFileName, "data"));
      PrimitiveAssociationSemantics.set(withSameFileName, "title", title, String.class);
      // Removes a different entity that already held the new title, so titles stay unique.
      if (!EntityOperations.equals(withSameTitle, null) && !EntityOperations.equals(withSameTitle, withSameFileName)) {
        EntityOperations.remove(withSameTitle);
      }
      updatedItem = withSameFileName;
    } else if (!EntityOperations.equals(withSameTitle, null)) {
      updatedItem = ShortcutsJSONImpl.constructor(file, title);
      // Repoints the active id to the new entity when the current scheme has this title or this
      // file name. For example, if the current scheme is titled "Emacs" and an "Emacs" upload
      // arrives under a new file name, serverShortcuts gets the new id.
      if (nullSafeEqualsTitle(PrimitiveAssociationSemantics.get(getCurrentShortcutsJSON(), "title", String.class, null), PrimitiveAssociationSemantics.get(updatedItem, "title", String.class, null)) || nullSafeEqualsName(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(getCurrentShortcutsJSON(), "data"), "name", String.class, null), file.getName())) {
        PrimitiveAssociationSemantics.set(((Entity) ServiceLocator.getBean("applicationMetaData")), "serverShortcuts", (Comparable) PrimitiveAssociationSemantics.get(updatedItem, "id", String.class, null), String.class);
      }
      // The old entity is removed only after the active id has been moved off it.
      EntityOperations.remove(withSameTitle);
    } else {
      updatedItem = ShortcutsJSONImpl.constructor(file, title);
    }
    return updatedItem;
  }

  /**
   * The default scheme is never removed. Deleting the active id always calls applyDefault, even
   * when no entity with that id was found.
   */
  public static void delete(String id) throws IOException {
    Entity toBeDeleted = QueryOperations.getFirst(QueryOperations.query(null, "ShortcutsJSON", new PropertyEqual("id", id)));
    if (!EntityOperations.equals(toBeDeleted, null) && !nullSafeEqualsEntity(toBeDeleted, getDefaults())) {
      EntityOperations.remove(toBeDeleted);
    }
    if (nullSafeEqualsId(id, PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "serverShortcuts", String.class, null))) {
      ShortcutsUtil.applyDefault();
    }
  }

  /**
   * The default entity is held in the json field of the "defaultSuppliedShortcuts" bean.
   */
  public static Entity getDefaults() {
    return SuppliedShortcutWrapper.class.cast(ServiceLocator.getBean("defaultSuppliedShortcuts")).json;
  }

  /**
   * All four helpers count two values as equal when both are null or when o1.equals(o2) holds.
   */
  private static boolean nullSafeEqualsTitle(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsName(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsEntity(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsId(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }
}
