/*
 * Stores and applies a per-folder custom issue order, and provides static helpers that look up
 * issue folders. The order lives in the folder's "customOrder" blob as a GZIP-compressed list of
 * serialized entity ids. moveIssue and resetIssuePosition rewrite that blob, resetOrder clears it,
 * and applyCustomOrder (also reached through getIssuesWithCustomOrder) reads it back to sort an
 * issue sequence. run() registers this instance under the "IssueFolder" type, and the static
 * constructor() looks that instance up, so run() must happen first. The static helpers resolve
 * folders from ids, project names and the current user's profile.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.PersistentEntityIterableWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.misc.EntityIdsSerializer;
import jetbrains.charisma.misc.SerializedIdsEntityIterable;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.InMemoryStableSortIterable;
import jetbrains.charisma.smartui.watchFolder.SortIterableWithCallBack;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderOrderedIssuesIterable;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.SortIterable;
import jetbrains.exodus.query.StaticTypedEntityIterable;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IssueFolderImpl extends BasePersistentClassImpl {
  /**
   * Type name used both to register this instance in run() and to create entities through
   * constructor().
   */
  private static String __ENTITY_TYPE__ = "IssueFolder";

  public IssueFolderImpl() {
    super();
  }

  /**
   * Registers this object as the persistent class for "IssueFolder"; the static constructor()
   * fetches it from there.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    return entity;
  }

  protected static Log log = LogFactory.getLog(IssueFolderImpl.class);

  /**
   * Returns allIssues reordered by the saved blob. It returns allIssues itself when the folder is
   * removed, has no blob, or the blob does not open as GZIP. numberOfOrderedCallBack is not called
   * here; it is handed to whichever sort iterable gets built.
   */
  public Iterable<Entity> applyCustomOrder(final Iterable<Entity> allIssues, final _FunctionTypes._void_P1_E0<? super Integer> numberOfOrderedCallBack, final Entity entity) {
    if (EntityOperations.isRemoved(entity)) {
      return allIssues;
    }

    // No saved order exists, which is also the state right after resetOrder, so the input order
    // stands.
    if (PrimitiveAssociationSemantics.getBlob(entity, "customOrder") == null) {
      return allIssues;
    }

    TransientEntityStore transientStore = (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
    final PersistentEntityStoreImpl persistentStore = (PersistentEntityStoreImpl) transientStore.getPersistentStore();
    // Type id of "Issue" in the persistent store; it is passed to both the id iterable and the
    // sort iterables built below.
    int typeId = persistentStore.getEntityTypeId("Issue", false);

    // Opening a GZIPInputStream reads the GZIP header, so this probe rejects a blob that is not
    // GZIP data before any lazy iterable depends on it. The probe stream is closed right away.
    try {
      GZIPInputStream customOrderStream = new GZIPInputStream(PrimitiveAssociationSemantics.getBlob(entity, "customOrder"));
      customOrderStream.close();
    } catch (IOException e) {
      // saved order is broken -> return all instances
      if (log.isWarnEnabled()) {
        log.warn("Error while reading saved order", e);
      }
      return allIssues; // fallback to current order of all issues
    }

    // Each call of the supplier reopens the blob and yields a fresh stream from its start. An
    // IOException here is wrapped as RuntimeException because the probe above already read the
    // header successfully.
    SerializedIdsEntityIterable idsEntityIterable = new SerializedIdsEntityIterable(new _FunctionTypes._return_P0_E0<GZIPInputStream>() {
      public GZIPInputStream invoke() {
        try {
          return new GZIPInputStream(PrimitiveAssociationSemantics.getBlob(entity, "customOrder"));
        } catch (IOException e) {
          // throw exception, because order was checked above
          throw new RuntimeException(e);
        }
      }
    }, typeId);

    // When allIssues can be reduced to an EntityIterableBase, the store-level SortIterable orders
    // it. Otherwise, when getOptimalIterable gives null, InMemoryStableSortIterable gets both the
    // serialized ids and the plain allIssues.
    EntityIterableBase optimal = getOptimalIterable(allIssues);
    if (optimal == null) {
      return new InMemoryStableSortIterable(persistentStore, transientStore, idsEntityIterable, allIssues, typeId, numberOfOrderedCallBack);
    } else {
      EntityIterable source = new SortIterable(persistentStore, idsEntityIterable, optimal, typeId, true).asSortResult();
      return new PersistentEntityIterableWrapper(new SortIterableWithCallBack((EntityIterableBase) source, persistentStore, numberOfOrderedCallBack));
    }
  }

  /**
   * Clears the saved order, so afterwards applyCustomOrder returns its input unchanged.
   * numberOfOrdered is set back to 0 in the same step.
   */
  public void resetOrder(final Entity entity) {
    PrimitiveAssociationSemantics.setBlob(entity, "customOrder", (InputStream) null);
    PrimitiveAssociationSemantics.set(entity, "numberOfOrdered", 0, Integer.class);
  }

  /**
   * Rebuilds the whole saved order and stores it as a new GZIP blob. The id list comes from
   * WatchFolderOrderedIssuesIterable, which is given the current custom-ordered issues, moved and
   * leading; leading may be null.
   */
  public void moveIssue(@NotNull final Entity moved, @Nullable final Entity leading, final Entity entity) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      // The current order is taken through getIssuesWithCustomOrder with a null user, context and
      // callback, so the new blob starts from whatever order is already saved.
      Iterable<Entity> issues = getIssuesWithCustomOrder(null, null, null, entity);
      GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
      EntityIdsSerializer.serialize1(new WatchFolderOrderedIssuesIterable(issues, entity, moved, leading), gzipOutputStream);
      // close() writes the GZIP trailer, so toByteArray() must come after it; otherwise the stored
      // blob would be incomplete.
      gzipOutputStream.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    PrimitiveAssociationSemantics.setBlob(entity, "customOrder", new ByteArrayInputStream(baos.toByteArray()));
  }

  /**
   * Rewrites the saved order through EntityIdsSerializer.resetOrder, passing only the issue's
   * local id. The existing blob is streamed through it into a freshly stored one, and any
   * IOException becomes a RuntimeException.
   */
  public void resetIssuePosition(Entity issue, final Entity entity) {
    long entityId = issue.getId().getLocalId();
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      GZIPInputStream gzipInputStream = new GZIPInputStream(PrimitiveAssociationSemantics.getBlob(entity, "customOrder"));
      GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
      EntityIdsSerializer.resetOrder(entityId, gzipInputStream, gzipOutputStream);
      gzipInputStream.close();
      // Closing the output stream finishes the GZIP data before baos is read below.
      gzipOutputStream.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    PrimitiveAssociationSemantics.setBlob(entity, "customOrder", new ByteArrayInputStream(baos.toByteArray()));
  }

  /**
   * Composition of two calls: getIssues with sort set to true, then applyCustomOrder with the same
   * folder entity and callback.
   */
  public Iterable<Entity> getIssuesWithCustomOrder(final Entity user, final Context context, final _FunctionTypes._void_P1_E0<? super Integer> callback, final Entity entity) {
    return applyCustomOrder(getIssues(user, context, true, entity), callback, entity);
  }

  /**
   * On this type the call ends in UnsupportedOperationException once the null check passes.
   * getQuery, getUrlUnsafe, the three-argument isFolderAccessible, getQueryProjects,
   * isNotUnpinned, setPinned and getTitle follow the same pattern.
   */
  public Iterable<Entity> getIssues(final Entity user, final Context context, final boolean sort, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getQuery(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getUrlUnsafe(final String query, final Integer pageNum, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Converts the right entity to an Operation and then checks it for the current resident user, so
   * both shorter overloads end in the three-argument form.
   */
  public boolean isFolderAccessible(Entity right, Entity entity) {
    return isFolderAccessible(OperationImpl.toOperation(right), entity);
  }

  public boolean isFolderAccessible(final Operation right, final Entity entity) {
    return isFolderAccessible(right, CurrentUserResidence.getResident(), entity);
  }

  public boolean isFolderAccessible(final Operation right, final Entity user, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean isExplicit(final Entity entity) {
    return false;
  }

  public Iterable<Entity> getQueryProjects(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public boolean isNotUnpinned(final Entity user, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public void setPinned(final Entity user, final Boolean value, final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public String getCssClass(final Entity entity) {
    return "";
  }

  public String getTitle(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  /**
   * Creates a new IssueFolder entity through the instance that run() registered, so it depends on
   * that registration having happened.
   */
  public static Entity constructor() {
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Wraps the localized "IssueFolder.noname" message in angle brackets; for example, a message
   * Untitled gives <Untitled>.
   */
  public static String getNullName() {
    return "<" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueFolder.noname") + ">";
  }

  /**
   * Chooses the folder in priority order. An existing currentCtxFolder comes first, then a
   * readable project named projectName, then null when there is query text, and only then the
   * current user's profile filterFolder.
   */
  public static Entity getContextFolder(final Entity currentCtxFolder, final String projectName, final String queryText) {
    if (!(EntityOperations.equals(currentCtxFolder, null))) {
      return currentCtxFolder;
    }
    Entity project;
    // The assignment inside the condition keeps the lookup result. A name with no readable project
    // falls through to the query-text check.
    if (projectName != null && projectName.length() > 0 && !(EntityOperations.equals((project = ProjectImpl.findReadableProject(projectName)), null))) {
      return project;
    } else if (queryText != null && queryText.length() > 0) {
      return null;
    } else {
      // An archived Project stored as the profile's filterFolder is cleared first, so the return
      // below yields null instead of that project.
      if (DnqUtils._instanceOf(AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterFolder"), "Project") && (Boolean) PrimitiveAssociationSemantics.get(DnqUtils.cast(AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterFolder"), "Project"), "archived", Boolean.class, null)) {
        DirectedAssociationSemantics.setToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterFolder", null);
      }

      return AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterFolder");
    }
  }

  /**
   * Resolves a folder id. "$t$-" selects an IssueTag, "$s$-" a SavedQuery, and anything else is
   * treated as a readable project name. A null or empty id gives null.
   */
  public static Entity findById(@Nullable String fqFolderId) {
    if (fqFolderId == null || fqFolderId.length() == 0) {
      return null;
    }

    // Lowercasing first makes the prefixes and the remaining id match without regard to case; for
    // example, "$T$-X" is handled as "$t$-x".
    fqFolderId = fqFolderId.toLowerCase();

    if (fqFolderId.startsWith("$t$-")) {
      // The substring starts after the three-character marker plus the dash; for example,
      // "$t$-abc" passes "abc".
      return WatchFolderImpl.fromId("IssueTag", StringUtils.substring(fqFolderId, "$t$".length() + 1));

    } else if (fqFolderId.startsWith("$s$-")) {
      return WatchFolderImpl.fromId("SavedQuery", StringUtils.substring(fqFolderId, "$s$".length() + 1));

    } else {
      return ProjectImpl.findReadableProject(fqFolderId);
    }
  }

  /**
   * Unions every id that resolves to a folder into one query result, starting from an empty
   * IssueFolder query, and null ids give that empty result. An id whose lookup throws is logged
   * and skipped, so the remaining ids are still processed.
   */
  public static Iterable<Entity> findByIds(Iterable<String> ids) {
    // Wrappers._T holds the accumulated value so the anonymous visitor can replace it.
    final Wrappers._T<Iterable<Entity>> result = new Wrappers._T<Iterable<Entity>>(QueryOperations.empty("IssueFolder"));

    if (ids != null) {
      Sequence.fromIterable(ids).visitAll(new IVisitor<String>() {
        public void visit(String it) {
          try {
            Entity folder = findById(it);
            if (!(EntityOperations.equals(folder, null))) {
              result.value = QueryOperations.union(result.value, QueryOperations.singleton(folder));
            }
          } catch (Throwable e) {
            if (log.isErrorEnabled()) {
              log.error("Cannot find issue folder by id " + it, e);
            }
          }
        }
      });
    }

    return result.value;
  }

  /**
   * Finds an EntityIterableBase behind issues. It tries issues itself first. For a
   * StaticTypedEntityIterable it then tries the source of the instantiated form (only for a
   * TreeKeepingEntityIterable), then the instantiated form itself. It returns null when none fits,
   * which sends applyCustomOrder to the in-memory sort.
   */
  public static EntityIterableBase getOptimalIterable(Iterable<Entity> issues) {
    if (issues instanceof EntityIterableBase) {
      return (EntityIterableBase) issues;
    }

    if (issues instanceof StaticTypedEntityIterable) {
      Iterable<Entity> instance = ((StaticTypedEntityIterable) issues).instantiate();

      // For a tree-keeping iterable the instance's source is preferred over the instance itself.
      if (issues instanceof TreeKeepingEntityIterable && instance instanceof EntityIterable) {
        EntityIterable source = ((EntityIterable) instance).getSource();
        if (source instanceof EntityIterableBase) {
          return (EntityIterableBase) source;
        }
      }

      if (instance instanceof EntityIterableBase) {
        return (EntityIterableBase) instance;
      }
    }

    return null;
  }
}
