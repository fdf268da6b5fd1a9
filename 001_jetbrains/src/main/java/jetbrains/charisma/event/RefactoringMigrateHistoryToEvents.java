/*
 * Converts stored issue history versions into events by walking a priority queue of history items,
 * each pairing an earlier and a later version with a timestamp and an author. A missing earlier
 * version yields an ADD event and a missing later version yields a REMOVE event. When both
 * versions exist, the inner handler diffs their properties, blobs and links and emits one event
 * per changed member. After each Issue item, the next pair in that version chain is pushed back
 * into the queue, so chains are walked item by item. The handler loads the guest user, custom
 * field ids and link types once, in its constructor's own transaction. It then reads the store and
 * current transaction afresh on every handle call.
 */
package jetbrains.charisma.event;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import jetbrains.charisma.main.DateFormats;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.entitystore.PersistentEntityStoreImpl;
import jetbrains.exodus.entitystore.PersistentStoreTransaction;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.notifications.analyzer.EventMergingJobProcessor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.DateTimeZone;

public class RefactoringMigrateHistoryToEvents extends Refactoring {
  /**
   * Used both as the prefix of every log line here and as the key passed to the event deletion and
   * to the queue builder.
   */
  private static final String REFERENCE_LOG_TITLE = "Migration key point";
  protected static Log log = LogFactory.getLog(RefactoringMigrateHistoryToEvents.class);

  /**
   * Events are deleted before the migration runs. The applied-refactoring mark is written in its
   * own transaction only after migrateOldHistoryToEvents returns, so an exception during
   * conversion leaves the refactoring unmarked.
   */
  @Override
  public void apply(Entity entity) {
    EventImportUtil.deleteAllPeristentEvents(REFERENCE_LOG_TITLE);
    migrateOldHistoryToEvents();
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(entity, "ApplicationMetaData")).saveAsAppliedRefactoring(RefactoringMigrateHistoryToEvents.this.getName(), entity);
      }
    });
  }

  /**
   * populate must run before toQueue, which hands the filled queue to processHistoryItemQueue.
   */
  public void migrateOldHistoryToEvents() {
    final AbstractHistoryItemQueueBuilder qb = new HistoryItemQueueBuilder(REFERENCE_LOG_TITLE);
    qb.populate();
    processHistoryItemQueue(qb.toQueue());
  }

  /**
   * Consumes the queue in batches inside RefactoringUtil units, turning each history item into
   * events and enqueuing follow-up items for Issue version chains until the queue is empty.
   */
  private void processHistoryItemQueue(final PriorityQueue<HistoryItem> queue) {
    if (log.isInfoEnabled()) {
      log.info(REFERENCE_LOG_TITLE + " started to convert history items into events");
    }
    // Largest gap allowed between consecutive versions by the same author for them to be folded
    // into one item, in the same unit as history timestamps.
    final long mergeDelay = EventMergingJobProcessor.getTimeToWaitBeforeMerge();
    // The beans are looked up once, outside the batch callback. Building
    // OldHistoryIssueChangeHandler opens a transaction that loads the guest user, the custom field
    // ids and the link types before any item is processed.
    final EventIssueListener localEventIssueListner = (EventIssueListener) ServiceLocator.getBean("eventIssueListener");
    final EventMarker localLostAuthorEventMarker = (EventMarker) ServiceLocator.getBean("lostAuthorEventMarker");
    final OldHistoryIssueChangeHandler localOldHistoryIssueChangeHandler = new OldHistoryIssueChangeHandler((IssueChangeHandler) ServiceLocator.getBean("issueChangeHandler"));

    ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).addIgnoreThread();
    try {
      RefactoringUtil.doUnitTransactionalNew("Converted %d history items into events. Speed %1.1f element/sec", -1, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        // Handles at most packSize items per call and returns how many it handled, which is 0 once
        // the queue is empty.
        public Integer invoke(Integer packSize) {
          int processedInUnit = 0;
          while (!queue.isEmpty() && processedInUnit < packSize) {
            processedInUnit++;
            HistoryItem historyItem = queue.poll();
            long timestamp = historyItem.getTimestamp();
            Entity versionBefore = historyItem.getVersionBefore();
            Entity versionAfter = historyItem.getVersionAfter();
            Entity author = historyItem.getAuthor();
            EventMarker marker = null;
            // An item without an author is attributed to the guest user and tagged with the
            // lost-author marker. A warning names the subject: the later version, or the earlier
            // one when the later is null. The issue id is appended only when the later version
            // exists and is an Issue.
            if (EntityOperations.equals(author, null)) {
              author = localOldHistoryIssueChangeHandler.getLostAuthorSubstitution();
              marker = localLostAuthorEventMarker;
              Entity subject = EntityOperations.equals(versionAfter, null) ? versionBefore : versionAfter;
              StringBuilder warning = new StringBuilder();
              warning.append(subject.getType())
                  .append("[")
                  .append(subject.toIdString())
                  .append("] ");
              warning.append(EntityOperations.equals(versionAfter, null) || !DnqUtils._instanceOf(versionAfter, "Issue") ? "" : ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(versionAfter, "Issue"), "Issue")).getId(DnqUtils.cast(versionAfter, "Issue")));
              warning.append(" has unknown author");
              if (log.isWarnEnabled()) {
                log.warn(warning.toString());
              }
            }
            // If neither version is null, this is a modification, diffed member by member.
            if (EntityOperations.equals(versionBefore, null)) {
              localEventIssueListner.getHandler(versionAfter).createEvent(versionAfter, author, EventTypeImpl.ADD.get(), timestamp, null, marker);
            } else if (EntityOperations.equals(versionAfter, null)) {
              localEventIssueListner.getHandler(versionBefore).createEvent(versionBefore, author, EventTypeImpl.REMOVE.get(), timestamp, null, marker);
            } else {
              localOldHistoryIssueChangeHandler.handle(versionBefore, versionAfter, author, timestamp, marker);
            }
            // Builds the next item in this issue's chain. Here versionAfter becomes the earlier
            // side, and the pair is re-queued instead of being processed at once.
            if (DnqUtils._instanceOf(versionAfter, "Issue")) {
              Entity nextVersion = versionAfter.getNextVersion();
              if (!EntityOperations.equals(nextVersion, null)) {
                long newTimestamp = EventImportUtil.getHistoryUpdated(nextVersion);
                Entity newAuthor = EventImportUtil.getHistoryUpdatedBy(nextVersion);
                // Merge following versions by the same author that lie within the merge delay
                while (true) {
                  Entity candidateToReplaceV2 = nextVersion.getNextVersion();
                  if (EntityOperations.equals(candidateToReplaceV2, null)) {
                    break;
                  }
                  long candidateTimestamp = EventImportUtil.getHistoryUpdated(candidateToReplaceV2);
                  Entity candidateAuthor = EventImportUtil.getHistoryUpdatedBy(candidateToReplaceV2);
                  if (authorChanged(newAuthor, candidateAuthor) || candidateTimestamp - newTimestamp > mergeDelay) {
                    break;
                  }
                  nextVersion = candidateToReplaceV2;
                  newTimestamp = candidateTimestamp;
                }
                // Keeps the chain's timestamps non-decreasing. If the next version is older than
                // the item just processed, for example 300 after 500, an error is logged and the
                // new item takes 500.
                if (newTimestamp < timestamp) {
                  DateTimeZone zone = ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getTimeZone((Entity) ServiceLocator.getBean("applicationMetaData"));
                  String time1 = DateTimeOperations.print(DateTimeOperations.convert(timestamp, zone), DateFormats.INSTANCE.getFormatter("optimalPrecise"), Locale.ENGLISH) + " (" + timestamp + ")";
                  String time2 = DateTimeOperations.print(DateTimeOperations.convert(newTimestamp, zone), DateFormats.INSTANCE.getFormatter("optimalPrecise"), Locale.ENGLISH) + " (" + newTimestamp + ")";
                  if (log.isErrorEnabled()) {
                    log.error("Issue " + ((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(nextVersion, "Issue"), "Issue")).getId(DnqUtils.cast(nextVersion, "Issue")) + " has version " + nextVersion.toIdString() + " with t = " + time2 + " following a version " + versionAfter.toIdString() + " with t = " + time1 + " which is later");
                  }
                  newTimestamp = timestamp;
                }
                queue.add(new HistoryItem(newTimestamp, versionAfter, nextVersion, newAuthor));
              }
            }
          }
          // Returning 0 only happens when the queue was empty on entry, since each loop pass
          // counts one item.
          return processedInUnit;
        }
      }, getName(), 1000);
    } finally {
      ((EventIssueListener) ServiceLocator.getBean("eventIssueListener")).removeIgnoreThread();
    }
    if (log.isInfoEnabled()) {
      log.info(REFERENCE_LOG_TITLE + " finished to convert history items into events");
    }
  }

  /**
   * apply and the queue processing open their own transactions through _Txn.run and
   * RefactoringUtil.
   */
  @Override
  protected boolean requireTnx() {
    return false;
  }

  /**
   * Diffs two stored versions of one issue and reports each difference through the wrapped
   * ChangeHandler, with special routing for the legacy link member and for tags.
   */
  private class OldHistoryIssueChangeHandler {
    private final ChangeHandler issueChangeHandler;
    /**
     * Legacy names skipped in addition to whatever issueChangeHandler reports as ignored, for
     * properties, blobs and links respectively.
     */
    private final Set<String> legacyIgnoredProps;
    private final Set<String> legacyIgnoredBlobs;
    private final Set<String> legacyIgnoredLinks;
    /**
     * Ids of the AbstractCustomFieldPrototype entities present at construction time. Custom field
     * members whose names are not in this set are skipped.
     */
    private Set<String> existedCustomFields;
    private final LegacyIssueLinkChangeHandler legacyIssueLinkChangeHandler;
    /**
     * Refreshed on every handle call. The handleProps, handleBlobs and handleLinks methods read
     * them, so they are only valid when called from handle.
     */
    private PersistentEntityStoreImpl store;
    private PersistentStoreTransaction currentTxn;
    /**
     * Loaded once in the constructor. It serves as the lost-author substitute and is compared
     * against the author to decide how tag changes are filtered.
     */
    private Entity guest;

    public OldHistoryIssueChangeHandler(ChangeHandler issueChangeHandler) {
      this.existedCustomFields = new HashSet<String>();
      this.issueChangeHandler = issueChangeHandler;
      this.legacyIssueLinkChangeHandler = new LegacyIssueLinkChangeHandler(issueChangeHandler);
      this.legacyIgnoredProps = SetSequence.fromSetAndArray(new HashSet<String>(), new String[]{"updatedByFullName", "reporterFullName", "assigneeFullName", "subsystemName", "fixedInBuildName"});
      this.legacyIgnoredBlobs = SetSequence.fromSetAndArray(new HashSet<String>(), new String[]{"text"});
      this.legacyIgnoredLinks = SetSequence.fromSetAndArray(new HashSet<String>(), new String[]{"taggedByView", "issueLinks", "customFields", "subtasks", "fields"});
      // The guest lookup, the prototype scan and the link-type mapping all need a transaction, so
      // they run inside this one.
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          guest = ((UserService) ServiceLocator.getBean("userService")).checkGuest();
          for (Entity prototype : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("AbstractCustomFieldPrototype")))) {
            existedCustomFields.add((String) PrimitiveAssociationSemantics.get(prototype, "id", null));
          }
          legacyIssueLinkChangeHandler.init();
        }
      });
    }

    /**
     * Fails the whole batch if no guest was found, instead of creating events with a null author.
     */
    private Entity getLostAuthorSubstitution() {
      if (EntityOperations.equals(guest, null)) {
        throw new RuntimeException("Could not find or create guest user");
      }
      return guest;
    }

    /**
     * Events are recorded against the entity resolved from versionAfter's id, cast to Issue. The
     * two versions are only read for their stored values. Properties, blobs and links are handled
     * in that order, for the same author, timestamp and marker.
     */
    public void handle(Entity versionBefore, Entity versionAfter, Entity author, Long timestamp, EventMarker marker) {
      Entity nonHistoricalIssue = DnqUtils.cast(DnqUtils.fromPersistentId(new PersistentEntityId(versionAfter.getId())), "Issue");
      this.store = (PersistentEntityStoreImpl) (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
      this.currentTxn = (PersistentStoreTransaction) DnqUtils.getCurrentPersistentSession();
      handleProps(nonHistoricalIssue, author, versionBefore, versionAfter, timestamp, marker);
      handleBlobs(nonHistoricalIssue, author, versionBefore, versionAfter, timestamp, marker);
      handleLinks(nonHistoricalIssue, author, versionBefore, versionAfter, timestamp, marker);
    }

    /**
     * Example: a name starting with the custom field prefix whose exact string is absent from
     * existedCustomFields returns true. Names without the prefix always return false.
     */
    private boolean isNullCustomField(String name) {
      return name.startsWith("__CUSTOM_FIELD__") && !(this.existedCustomFields.contains(name));
    }

    /**
     * First pass: every old property whose value differs from the new one, or is missing from it,
     * yields an event. Second pass: properties only in the new version yield an event with a null
     * old value. Example: old {state: Open, priority: Major} and new {state: Fixed, summary: X}
     * give Open→Fixed, Major→null and null→X.
     */
    private void handleProps(Entity issue, Entity author, Entity versionBefore, Entity versionAfter, Long timestamp, EventMarker marker) {
      Map<String, Comparable> oldPropsMap = new HashMap();
      for (Pair<String, Comparable> pair : ListSequence.fromList(store.getProperties(currentTxn, versionBefore))) {
        oldPropsMap.put(pair.getFirst(), pair.getSecond());
      }
      Map<String, Comparable> newPropsMap = new HashMap();
      for (Pair<String, Comparable> pair : ListSequence.fromList(store.getProperties(currentTxn, versionAfter))) {
        newPropsMap.put(pair.getFirst(), pair.getSecond());
      }

      for (Map.Entry<String, Comparable> oldProp : SetSequence.fromSet(oldPropsMap.entrySet())) {
        String propName = oldProp.getKey();
        if (issueChangeHandler.isPropertyIgnorred(propName) || legacyIgnoredProps.contains(propName) || isNullCustomField(propName)) {
          continue;
        }
        Comparable oldPropValue = oldProp.getValue();
        Comparable newPropValue = MapSequence.fromMap(newPropsMap).get(propName);
        if (valuesDiffer(oldPropValue, newPropValue)) {
          issueChangeHandler.createPropEvent(issue, author, propName, oldPropValue, newPropValue, timestamp, marker);
        }
      }

      for (Map.Entry<String, Comparable> newProp : SetSequence.fromSet(newPropsMap.entrySet())) {
        String propName = newProp.getKey();
        // The containsKey check keeps properties already reported by the first pass from being
        // reported twice.
        if (issueChangeHandler.isPropertyIgnorred(propName) || legacyIgnoredProps.contains(propName) || isNullCustomField(propName) || oldPropsMap.containsKey(propName)) {
          continue;
        }
        issueChangeHandler.createPropEvent(issue, author, propName, null, newProp.getValue(), timestamp, marker);
      }
    }

    /**
     * Mirrors handleProps, but compares blob handles first, so blob text is read only when the
     * handles differ. An event is emitted only when the texts differ, so different handles holding
     * equal text produce no event.
     */
    private void handleBlobs(Entity issue, Entity author, Entity versionBefore, Entity versionAfter, Long timestamp, EventMarker marker) {
      Map<String, Long> oldBlobsMap = new HashMap();
      for (Pair<String, Long> pair : ListSequence.fromList(store.getBlobs(currentTxn, versionBefore))) {
        oldBlobsMap.put(pair.getFirst(), pair.getSecond());
      }
      Map<String, Long> newBlobsMap = new HashMap();
      for (Pair<String, Long> pair : ListSequence.fromList(store.getBlobs(currentTxn, versionAfter))) {
        newBlobsMap.put(pair.getFirst(), pair.getSecond());
      }

      for (Map.Entry<String, Long> oldBlob : SetSequence.fromSet(oldBlobsMap.entrySet())) {
        String blobName = oldBlob.getKey();
        if (issueChangeHandler.isPropertyIgnorred(blobName) || legacyIgnoredBlobs.contains(blobName)) {
          continue;
        }
        long oldBlobHandle = oldBlob.getValue();
        Long newBlobHandle = newBlobsMap.get(blobName);
        // The primitive long is compared with the unboxed Long, so this is a numeric comparison.
        // The null check comes first so that a blob missing from the new version never reaches the
        // unboxing.
        if (newBlobHandle != null && oldBlobHandle == newBlobHandle) {
          continue;
        }
        String oldValue = versionBefore.getBlobString(blobName);
        String newValue = newBlobHandle == null ? null : versionAfter.getBlobString(blobName);
        if (blobValuesDiffer(newValue, oldValue)) {
          issueChangeHandler.createPropEvent(issue, author, blobName, oldValue, newValue, timestamp, marker);
        }
      }

      for (Map.Entry<String, Long> newBlob : SetSequence.fromSet(newBlobsMap.entrySet())) {
        String blobName = newBlob.getKey();
        if (issueChangeHandler.isPropertyIgnorred(blobName) || legacyIgnoredBlobs.contains(blobName) || oldBlobsMap.containsKey(blobName)) {
          continue;
        }
        String newValue = versionAfter.getBlobString(blobName);
        issueChangeHandler.createPropEvent(issue, author, blobName, null, newValue, timestamp, marker);
      }
    }

    private void handleLinks(Entity issue, Entity author, Entity versionBefore, Entity versionAfter, Long timestamp, EventMarker marker) {
      // Each side becomes a map from link name to the set of target ids. The transition flag, the
      // ignore filters and the set differences below all work on these maps.
      Map<String, Set<EntityId>> oldGroupedLinks = group(store.getLinks(currentTxn, versionBefore));
      Map<String, Set<EntityId>> newGroupedLinks = group(store.getLinks(currentTxn, versionAfter));

      // False only when the old version has issueLinks2 and the new one has any valid modern link
      // name. In that case neither issueLinks2 nor modern link changes are reported for this pair,
      // while all other links still are.
      boolean notInLegacyToModernIssueLinkTransition = !(oldGroupedLinks.keySet().contains("issueLinks2") && hasModernLink(newGroupedLinks.keySet()));

      Iterable<String> oldLinkNames = oldGroupedLinks.keySet();
      for (String linkName : Sequence.fromIterable(oldLinkNames).union(SetSequence.fromSet(newGroupedLinks.keySet()))) {
        if (issueChangeHandler.isLinkIgnorred(linkName) || legacyIgnoredLinks.contains(linkName) || isNullCustomField(linkName)) {
          continue;
        }
        Set<EntityId> oldEntities = oldGroupedLinks.get(linkName);
        Set<EntityId> newEntities = newGroupedLinks.get(linkName);
        // The sets are copied so that the grouped maps stay untouched. Example: old {1,2,3} and
        // new {2,4} leave removed {1,3} and added {4}. The immutable empty sets are never
        // modified, because removeAll only runs when both sides exist.
        Set<EntityId> remEntityIds = oldEntities == null ? Collections.<EntityId>emptySet() : new jetbrains.exodus.core.dataStructures.hash.HashSet<EntityId>(oldEntities);
        Set<EntityId> addEntityIds = newEntities == null ? Collections.<EntityId>emptySet() : new jetbrains.exodus.core.dataStructures.hash.HashSet<EntityId>(newEntities);
        if (oldEntities != null && newEntities != null) {
          Set<EntityId> intersection = new HashSet<EntityId>();
          for (EntityId eId : oldEntities) {
            if (newEntities.contains(eId)) {
              intersection.add(eId);
            }
          }
          remEntityIds.removeAll(intersection);
          addEntityIds.removeAll(intersection);
        }
        if (addEntityIds.isEmpty() && remEntityIds.isEmpty()) {
          continue;
        }
        // Ids whose entities have been deleted are dropped, so removed or added may be empty even
        // though the id sets were not.
        Iterable<Entity> removed = fromPersistentIds(remEntityIds);
        Iterable<Entity> added = fromPersistentIds(addEntityIds);
        // Dispatch: legacy issueLinks2 goes to the legacy converter, and modern link names are
        // reported without draft issues. Tags changed by the guest, which includes lost-author
        // items, are reported without tags whose isExplicit is false, and are skipped when nothing
        // is left. Every other link is reported as is.
        if (linkName.equals("issueLinks2")) {
          if (notInLegacyToModernIssueLinkTransition) {
            legacyIssueLinkChangeHandler.handle(issue, author, removed, added, timestamp, marker);
          }
        } else if (IssueLinkPrototypeImpl.isValidLinkName(linkName)) {
          if (notInLegacyToModernIssueLinkTransition) {
            issueChangeHandler.createLinkEvent(issue, author, linkName, Sequence.fromIterable(removed).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return !(((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(it, "Issue"), "Issue")).isDraft(DnqUtils.cast(it, "Issue")));
              }
            }), Sequence.fromIterable(added).where(new IWhereFilter<Entity>() {
              public boolean accept(Entity it) {
                return !(((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(it, "Issue"), "Issue")).isDraft(DnqUtils.cast(it, "Issue")));
              }
            }), timestamp, marker);
          }
        } else if (linkName.equals("tags") && isGuestAuthor(author, guest)) {
          Iterable<Entity> removedWithoutStar = Sequence.fromIterable(removed).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(it, "IssueTag"), "IssueTag")).isExplicit(DnqUtils.cast(it, "IssueTag"));
            }
          });
          Iterable<Entity> addedWithoutStar = Sequence.fromIterable(added).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(it, "IssueTag"), "IssueTag")).isExplicit(DnqUtils.cast(it, "IssueTag"));
            }
          });
          if (QueryOperations.isEmpty(addedWithoutStar) && QueryOperations.isEmpty(removedWithoutStar)) {
            continue;
          }
          this.issueChangeHandler.createLinkEvent(issue, author, linkName, removedWithoutStar, addedWithoutStar, timestamp, marker);
        } else {
          issueChangeHandler.createLinkEvent(issue, author, linkName, removed, added, timestamp, marker);
        }
      }
    }

    /**
     * Maps each id to its entity, turns entities removed from the database into null and filters
     * those out. An empty set returns EntityIterableBase.EMPTY directly.
     */
    private Iterable<Entity> fromPersistentIds(Set<EntityId> ids) {
      return ids.isEmpty() ? EntityIterableBase.EMPTY : Sequence.fromIterable(ids).select(new ISelector<EntityId, Entity>() {
        public Entity select(EntityId it) {
          Entity entity;
          try {
            entity = DnqUtils.fromPersistentId((PersistentEntityId) it);
          } catch (EntityRemovedInDatabaseException ex) {
            entity = null;
          }
          return entity;
        }
      }).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(EntityOperations.equals(it, null));
        }
      });
    }

    /**
     * Example: [(tags,1), (tags,2), (parent,3)] becomes {tags: {1,2}, parent: {3}}. A repeated
     * pair collapses into one id.
     */
    private Map<String, Set<EntityId>> group(List<Pair<String, EntityId>> links) {
      Map<String, Set<EntityId>> groupedLinks = new HashMap<String, Set<EntityId>>();
      for (Pair<String, EntityId> link : ListSequence.fromList(links)) {
        String name = link.getFirst();
        Set<EntityId> ids = groupedLinks.get(name);
        if (ids == null) {
          ids = new jetbrains.exodus.core.dataStructures.hash.HashSet<EntityId>();
          MapSequence.fromMap(groupedLinks).put(name, ids);
        }
        ids.add(link.getSecond());
      }
      return groupedLinks;
    }

    /**
     * True as soon as any name passes IssueLinkPrototypeImpl.isValidLinkName.
     */
    private boolean hasModernLink(Set<String> names) {
      for (String name : SetSequence.fromSet(names)) {
        if (IssueLinkPrototypeImpl.isValidLinkName(name)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Translates changes to legacy IssueLink entities into changes of modern link associations,
     * grouped by association name.
     */
    private class LegacyIssueLinkChangeHandler {
      private Map<Entity, Entity> linkTypeToLinkPrototype;
      private ChangeHandler issueChangeHandler;

      private LegacyIssueLinkChangeHandler(ChangeHandler issueChangeHandler) {
        this.issueChangeHandler = issueChangeHandler;
        // Insertion-ordered LinkedHashMap (access order off), filled only by init.
        linkTypeToLinkPrototype = MapSequence.fromMap(new LinkedHashMap<Entity, Entity>(16, (float) 0.75, false));
      }

      /**
       * Called from the enclosing constructor's transaction. Each IssueLinkType is mapped to a
       * prototype derived from its name, outwardName, inwardName and directed values.
       */
      private void init() {
        for (Entity issueLinkType : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("IssueLinkType"))).toListSequence()) {
          MapSequence.fromMap(linkTypeToLinkPrototype).put(issueLinkType, IssueLinkTypeAux.getIssueLinkPrototype((String) PrimitiveAssociationSemantics.get(issueLinkType, "name", String.class, null), (String) PrimitiveAssociationSemantics.get(issueLinkType, "outwardName", String.class, null), (String) PrimitiveAssociationSemantics.get(issueLinkType, "inwardName", String.class, null), (Boolean) PrimitiveAssociationSemantics.get(issueLinkType, "directed", Boolean.class, null), false));
        }
      }

      /**
       * Removed links are accumulated first, then added ones. One link event is emitted per
       * association name that received any entity.
       */
      private void handle(Entity issue, Entity author, Iterable<Entity> removed, Iterable<Entity> added, Long timestamp, EventMarker marker) {
        Map<String, LegacyIssueLinkChange> memberNameToLegacyChange = MapSequence.fromMap(new java.util.HashMap<String, LegacyIssueLinkChange>());
        cumululateLegacyIssueLinkChanges(memberNameToLegacyChange, issue, removed, true);
        cumululateLegacyIssueLinkChanges(memberNameToLegacyChange, issue, added, false);
        for (IMapping<String, LegacyIssueLinkChange> pair : MapSequence.fromMap(memberNameToLegacyChange)) {
          LegacyIssueLinkChange change = pair.value();
          if (change.isNotEmpty()) {
            issueChangeHandler.createLinkEvent(issue, author, pair.key(), change.getRemoved(), change.getAdded(), timestamp, marker);
          }
        }
      }

      /**
       * For each legacy link, finds the other end relative to self and derives the modern
       * association name from the link type's prototype. It then appends that end to the removed
       * or added list of that name.
       */
      private void cumululateLegacyIssueLinkChanges(Map<String, LegacyIssueLinkChange> memberNameToLegacyChangeMap, Entity self, Iterable<Entity> changedIssueLinks, boolean removedLink) {
        for (Entity changedIssueLink : Sequence.fromIterable(changedIssueLinks)) {
          Entity issueLink = DnqUtils.cast(changedIssueLink, "IssueLink");
          Entity target = AssociationSemantics.getToOne(issueLink, "target");
          Entity source = AssociationSemantics.getToOne(issueLink, "source");
          // A link with a missing end cannot be resolved to a direction.
          if (EntityOperations.equals(target, null) || EntityOperations.equals(source, null)) {
            // Link with a missing end: log it and skip
            if (log.isErrorEnabled()) {
              log.error("Missing legacy issue link " + changedIssueLink.toIdString() + " for " + ((IssueImpl) DnqUtils.getPersistentClassInstance(self, "Issue")).getId(self) + ", since link has corrupted ends (source: " + (EntityOperations.equals(source, null) ? "null" : ((IssueImpl) DnqUtils.getPersistentClassInstance(source, "Issue")).getId(source)) + ", target: " + (EntityOperations.equals(target, null) ? "null" : ((IssueImpl) DnqUtils.getPersistentClassInstance(target, "Issue")).getId(target)) + ")");
            }
            continue;
          }
          // Outward when the target is not self. If both ends are self, outward is false and the
          // other end is self.
          boolean outward = isOtherEntity(target, self);
          Entity realTarget = outward ? target : source;
          if (((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(realTarget, "Issue"), "Issue")).isDraft(DnqUtils.cast(realTarget, "Issue"))) {
            continue;
          }
          Entity linkType = AssociationSemantics.getToOne(issueLink, "linkType");
          // Example: self A and link A→B of type "Depend": outward starts true, realTarget is B,
          // and the inversion flips it to false. The inward association name is used.
          if (isInverted((String) PrimitiveAssociationSemantics.get(linkType, "name", String.class, null))) {
            outward = !(outward);
          }
          String modernAssociationName = ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(MapSequence.fromMap(linkTypeToLinkPrototype).get(linkType), "IssueLinkPrototype")).getAssociationName(outward, MapSequence.fromMap(linkTypeToLinkPrototype).get(linkType));
          LegacyIssueLinkChange linkChange = MapSequence.fromMap(memberNameToLegacyChangeMap).get(modernAssociationName);
          if (linkChange == null) {
            linkChange = new LegacyIssueLinkChange();
            MapSequence.fromMap(memberNameToLegacyChangeMap).put(modernAssociationName, linkChange);
          }
          if (removedLink) {
            linkChange.addNewRemoved(realTarget);
          } else {
            linkChange.addNewAdded(realTarget);
          }
        }
      }

      /**
       * Exact, case-sensitive match on the two type names. A null name matches neither.
       */
      private boolean isInverted(String linkTypeName) {
        return equalsDuplicate(linkTypeName, "Duplicate") || equalsDepend(linkTypeName, "Depend");
      }
    }

    /**
     * Both lists are created on first use. isNotEmpty turns true once either gets an element, and
     * a list never set is returned as EntityIterableBase.EMPTY.
     */
    private class LegacyIssueLinkChange {
      private List<Entity> added;
      private List<Entity> removed;

      private void addNewAdded(Entity entity) {
        if (added == null) {
          added = ListSequence.fromList(new LinkedList<Entity>());
        }
        ListSequence.fromList(added).addElement(entity);
      }

      private void addNewRemoved(Entity entity) {
        if (removed == null) {
          removed = ListSequence.fromList(new LinkedList<Entity>());
        }
        ListSequence.fromList(removed).addElement(entity);
      }

      private Iterable<Entity> getRemoved() {
        return removed != null ? removed : EntityIterableBase.EMPTY;
      }

      private Iterable<Entity> getAdded() {
        return added != null ? added : EntityIterableBase.EMPTY;
      }

      private boolean isNotEmpty() {
        return added != null || removed != null;
      }
    }
  }

  /**
   * Null-safe inequality: true when exactly one value is null or both are non-null and unequal by
   * equals. Two nulls give false. The helpers below use the same pattern, negated or not.
   */
  private static boolean valuesDiffer(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }

  private static boolean blobValuesDiffer(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }

  /**
   * True when both are null. Otherwise the author is compared with the guest by equals.
   */
  private static boolean isGuestAuthor(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  private static boolean isOtherEntity(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }

  private static boolean equalsDepend(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  private static boolean equalsDuplicate(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  /**
   * Two null authors count as unchanged, so they do not stop the merging loop.
   */
  private static boolean authorChanged(Object first, Object second) {
    return first != null ? !first.equals(second) : first != second;
  }

}
