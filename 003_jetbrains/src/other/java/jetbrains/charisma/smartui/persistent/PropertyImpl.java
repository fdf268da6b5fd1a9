/*
 * Keeps a fixed set of Property entities in the persistent store and treats them as enum
 * constants. init looks up each constant by the enum-constant name stored on the entity, creates
 * the entity if it is missing, and otherwise rewrites its name and its sortable and reportable
 * flags. For constants with a category, init also fills two static maps: one from search category
 * (BaseField) to property entity, one from property name to category. toProperties, toCategory and
 * sortDirected read these categories, and getReportProperties caches the reportable properties
 * ordered by name. The maps start out null and are only filled by init, so init must run before
 * any lookup.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertyImpl extends BasePersistentClassImpl {
  /**
   * Each public constant holds the Property entity for the current store. init assigns it, and
   * initedForCurrentStore sets it back to null when the store has changed.
   */
  public static Entity PRIORITY;
  public static Entity TYPE;
  public static Entity STATE;
  public static Entity ASSIGNEE;
  public static Entity REPORTER;
  public static Entity SUBSYSTEM;
  public static Entity AFFECTS_VERSION;
  public static Entity FIXED_VERSION;
  public static Entity COMMENTS;
  public static Entity ISSUE_ID;
  public static Entity UPDATED;
  public static Entity UPDATER;
  public static Entity PROJECT;
  public static Entity CREATED;
  public static Entity RESOLVED;
  public static Entity VOTE;
  public static Entity SUMMARY;
  public static Entity TAGS;
  public static Entity FIXED_BUILD;
  public static Entity FAVORITE;
  public static Entity LINK;

  /**
   * Only constants whose category is non-null are added, so COMMENTS never appears here. Keys are
   * categories, so a later constant with the same category replaces an earlier one. TAGS and
   * FAVORITE both use PredefinedField.TAG, and FAVORITE is built later, so TAG ends up mapped to
   * FAVORITE. The name map, in contrast, keeps both "Tags" and "Favorite" pointing to TAG.
   */
  private static Map<BaseField, Entity> CATEGORY_TO_PROPERTY;
  private static Map<String, BaseField> PROPERTY_NAME_TO_CATEGORY;

  /**
   * Built on the first call to getReportProperties and then reused. Nothing in this class clears
   * it, including init and a store change.
   */
  private static Iterable<Entity> REPORT_PROPERTIES;

  public PropertyImpl() {
  }

  /**
   * Registers this instance with DnqUtils under the name "Property", then creates or refreshes the
   * constants.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance("Property", this);
    init();
  }

  /**
   * Set only on the last line of init. If init fails partway through, the flag stays false and the
   * next call repeats the whole pass.
   */
  private static boolean INITED = false;
  protected static Log log = LogFactory.getLog(PropertyImpl.class);

  /**
   * Creates a new Property entity in the current transient session when _entity is null; otherwise
   * it reuses the given entity. It writes the name and both flags, registers the category when one
   * is given, and finally stamps the constant name that find queries on. Every call from init
   * passes null for _entity.
   */
  private static Entity constructor(String name, BaseField category, boolean sortable, boolean reportable, String enumConstName, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("Property");
    } else {
      entity = _entity;
    }
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "sortable", sortable, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "reportable", reportable, Boolean.class);
    if (category != null) {
      if (CATEGORY_TO_PROPERTY == null) {
        CATEGORY_TO_PROPERTY = MapSequence.fromMap(new HashMap<BaseField, Entity>());
      }
      if (PROPERTY_NAME_TO_CATEGORY == null) {
        PROPERTY_NAME_TO_CATEGORY = MapSequence.fromMap(new HashMap<String, BaseField>());
      }
      MapSequence.fromMap(CATEGORY_TO_PROPERTY).put(category, entity);
      // The name is read back from the entity rather than taken from the parameter; it is the
      // value written a few lines above.
      MapSequence.fromMap(PROPERTY_NAME_TO_CATEGORY).put((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null), category);
    }
    // This marker is the only key find uses to locate the constant on later runs.
    // updateConstructor does not write it, since the found entity already carries it.
    PrimitiveAssociationSemantics.set(entity, "__ENUM_CONST_NAME__", enumConstName, String.class);
    return entity;
  }

  /**
   * Used for an entity that find already located. It rewrites the name and flags so the stored
   * values follow the values given in init. It also registers the category again, because the
   * static maps begin empty in each fresh process even though the entity already exists.
   */
  public static void updateConstructor(String name, BaseField category, boolean sortable, boolean reportable, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "sortable", sortable, Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "reportable", reportable, Boolean.class);
    if (category != null) {
      if (CATEGORY_TO_PROPERTY == null) {
        CATEGORY_TO_PROPERTY = MapSequence.fromMap(new HashMap<BaseField, Entity>());
      }
      if (PROPERTY_NAME_TO_CATEGORY == null) {
        PROPERTY_NAME_TO_CATEGORY = MapSequence.fromMap(new HashMap<String, BaseField>());
      }
      MapSequence.fromMap(CATEGORY_TO_PROPERTY).put(category, entity);
      MapSequence.fromMap(PROPERTY_NAME_TO_CATEGORY).put((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null), category);
    }
  }

  /**
   * Returns at once only when INITED is set and the constants belong to the current store.
   * Otherwise it processes all 21 constants in a fixed order, each with the same find, then
   * create-or-update step. Creating entities needs a current transient session from DnqUtils.
   */
  public static void init() {
    // The && short-circuit matters here. initedForCurrentStore dereferences PRIORITY, and it is
    // reached only when INITED is true, which means a full pass has already assigned PRIORITY.
    if (INITED && initedForCurrentStore())
      return;
    if (log.isDebugEnabled()) {
      log.debug("Init persistent enum [Property]");
    }
    // Runs before any constant is looked up; its body is empty here.
    initReferencedEnums();
    {
      PRIORITY = find("PRIORITY");
      if (EntityOperations.equals(PRIORITY, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [PRIORITY]");
        }
        PRIORITY = constructor("Priority", PredefinedField.PRIORITY, true, true, "PRIORITY", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [PRIORITY]");
        }
        PropertyImpl.updateConstructor("Priority", PredefinedField.PRIORITY, true, true, PRIORITY);
      }
    }
    {
      TYPE = find("TYPE");
      if (EntityOperations.equals(TYPE, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [TYPE]");
        }
        TYPE = constructor("Type", PredefinedField.TYPE, true, true, "TYPE", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [TYPE]");
        }
        PropertyImpl.updateConstructor("Type", PredefinedField.TYPE, true, true, TYPE);
      }
    }
    {
      STATE = find("STATE");
      if (EntityOperations.equals(STATE, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [STATE]");
        }
        STATE = constructor("State", PredefinedField.STATE, true, true, "STATE", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [STATE]");
        }
        PropertyImpl.updateConstructor("State", PredefinedField.STATE, true, true, STATE);
      }
    }
    {
      ASSIGNEE = find("ASSIGNEE");
      if (EntityOperations.equals(ASSIGNEE, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [ASSIGNEE]");
        }
        // The property name and its category differ here: "Assignee" maps to PredefinedField.FOR.
        // So toCategory(ASSIGNEE) gives FOR, and a FOR sort pair resolves to ASSIGNEE. REPORTER
        // likewise pairs with BY.
        ASSIGNEE = constructor("Assignee", PredefinedField.FOR, true, true, "ASSIGNEE", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [ASSIGNEE]");
        }
        PropertyImpl.updateConstructor("Assignee", PredefinedField.FOR, true, true, ASSIGNEE);
      }
    }
    {
      REPORTER = find("REPORTER");
      if (EntityOperations.equals(REPORTER, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [REPORTER]");
        }
        REPORTER = constructor("Reporter", PredefinedField.BY, true, true, "REPORTER", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [REPORTER]");
        }
        PropertyImpl.updateConstructor("Reporter", PredefinedField.BY, true, true, REPORTER);
      }
    }
    {
      SUBSYSTEM = find("SUBSYSTEM");
      if (EntityOperations.equals(SUBSYSTEM, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [SUBSYSTEM]");
        }
        SUBSYSTEM = constructor("Subsystem", PredefinedField.SUBSYSTEM, true, true, "SUBSYSTEM", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [SUBSYSTEM]");
        }
        PropertyImpl.updateConstructor("Subsystem", PredefinedField.SUBSYSTEM, true, true, SUBSYSTEM);
      }
    }
    {
      AFFECTS_VERSION = find("AFFECTS_VERSION");
      if (EntityOperations.equals(AFFECTS_VERSION, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [AFFECTS_VERSION]");
        }
        AFFECTS_VERSION = constructor("Affected Versions", PredefinedField.AFFECTS, true, true, "AFFECTS_VERSION", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [AFFECTS_VERSION]");
        }
        PropertyImpl.updateConstructor("Affected Versions", PredefinedField.AFFECTS, true, true, AFFECTS_VERSION);
      }
    }
    {
      FIXED_VERSION = find("FIXED_VERSION");
      if (EntityOperations.equals(FIXED_VERSION, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [FIXED_VERSION]");
        }
        FIXED_VERSION = constructor("Fixed in Versions", PredefinedField.FIXEDIN, true, true, "FIXED_VERSION", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [FIXED_VERSION]");
        }
        PropertyImpl.updateConstructor("Fixed in Versions", PredefinedField.FIXEDIN, true, true, FIXED_VERSION);
      }
    }
    {
      COMMENTS = find("COMMENTS");
      if (EntityOperations.equals(COMMENTS, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [COMMENTS]");
        }
        // Has no category and both flags false. It is not added to either map, so toCategory finds
        // no entry for "Comments". It is also excluded from the sortable and reportable queries.
        COMMENTS = constructor("Comments", null, false, false, "COMMENTS", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [COMMENTS]");
        }
        PropertyImpl.updateConstructor("Comments", null, false, false, COMMENTS);
      }
    }
    {
      ISSUE_ID = find("ISSUE_ID");
      if (EntityOperations.equals(ISSUE_ID, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [ISSUE_ID]");
        }
        // Sortable but not reportable. getSortableValues returns it, but getReportProperties does
        // not. SUMMARY, FAVORITE and LINK follow the same pattern.
        ISSUE_ID = constructor("Issue id", PredefinedField.ISSUE, true, false, "ISSUE_ID", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [ISSUE_ID]");
        }
        PropertyImpl.updateConstructor("Issue id", PredefinedField.ISSUE, true, false, ISSUE_ID);
      }
    }
    {
      UPDATED = find("UPDATED");
      if (EntityOperations.equals(UPDATED, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [UPDATED]");
        }
        UPDATED = constructor("Updated", PredefinedField.UPDATED, true, true, "UPDATED", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [UPDATED]");
        }
        PropertyImpl.updateConstructor("Updated", PredefinedField.UPDATED, true, true, UPDATED);
      }
    }
    {
      UPDATER = find("UPDATER");
      if (EntityOperations.equals(UPDATER, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [UPDATER]");
        }
        UPDATER = constructor("Updated by", PredefinedField.UPDATED_BY, true, true, "UPDATER", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [UPDATER]");
        }
        PropertyImpl.updateConstructor("Updated by", PredefinedField.UPDATED_BY, true, true, UPDATER);
      }
    }
    {
      PROJECT = find("PROJECT");
      if (EntityOperations.equals(PROJECT, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [PROJECT]");
        }
        PROJECT = constructor("Project", PredefinedField.PROJECT, true, true, "PROJECT", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [PROJECT]");
        }
        PropertyImpl.updateConstructor("Project", PredefinedField.PROJECT, true, true, PROJECT);
      }
    }
    {
      CREATED = find("CREATED");
      if (EntityOperations.equals(CREATED, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [CREATED]");
        }
        CREATED = constructor("Created", PredefinedField.CREATED, true, true, "CREATED", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [CREATED]");
        }
        PropertyImpl.updateConstructor("Created", PredefinedField.CREATED, true, true, CREATED);
      }
    }
    {
      RESOLVED = find("RESOLVED");
      if (EntityOperations.equals(RESOLVED, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [RESOLVED]");
        }
        RESOLVED = constructor("Resolved", PredefinedField.RESOLVED, true, true, "RESOLVED", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [RESOLVED]");
        }
        PropertyImpl.updateConstructor("Resolved", PredefinedField.RESOLVED, true, true, RESOLVED);
      }
    }
    {
      VOTE = find("VOTE");
      if (EntityOperations.equals(VOTE, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [VOTE]");
        }
        VOTE = constructor("Vote", PredefinedField.VOTES, true, true, "VOTE", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [VOTE]");
        }
        PropertyImpl.updateConstructor("Vote", PredefinedField.VOTES, true, true, VOTE);
      }
    }
    {
      SUMMARY = find("SUMMARY");
      if (EntityOperations.equals(SUMMARY, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [SUMMARY]");
        }
        SUMMARY = constructor("Summary", PredefinedField.SUMMARY, true, false, "SUMMARY", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [SUMMARY]");
        }
        PropertyImpl.updateConstructor("Summary", PredefinedField.SUMMARY, true, false, SUMMARY);
      }
    }
    {
      TAGS = find("TAGS");
      if (EntityOperations.equals(TAGS, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [TAGS]");
        }
        // Reportable but not sortable, the reverse of ISSUE_ID. Its TAG entry in the category map
        // is replaced a few steps later by FAVORITE.
        TAGS = constructor("Tags", PredefinedField.TAG, false, true, "TAGS", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [TAGS]");
        }
        PropertyImpl.updateConstructor("Tags", PredefinedField.TAG, false, true, TAGS);
      }
    }
    {
      FIXED_BUILD = find("FIXED_BUILD");
      if (EntityOperations.equals(FIXED_BUILD, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [FIXED_BUILD]");
        }
        FIXED_BUILD = constructor("Fixed in Build", PredefinedField.FIXEDIN_BUILD, true, true, "FIXED_BUILD", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [FIXED_BUILD]");
        }
        PropertyImpl.updateConstructor("Fixed in Build", PredefinedField.FIXEDIN_BUILD, true, true, FIXED_BUILD);
      }
    }
    {
      FAVORITE = find("FAVORITE");
      if (EntityOperations.equals(FAVORITE, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [FAVORITE]");
        }
        // Reuses PredefinedField.TAG. Because it comes after TAGS, toProperties turns a TAG sort
        // pair into this FAVORITE entity, not into TAGS.
        FAVORITE = constructor("Favorite", PredefinedField.TAG, true, false, "FAVORITE", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [FAVORITE]");
        }
        PropertyImpl.updateConstructor("Favorite", PredefinedField.TAG, true, false, FAVORITE);
      }
    }
    {
      LINK = find("LINK");
      if (EntityOperations.equals(LINK, null)) {
        if (log.isDebugEnabled()) {
          log.debug("Create enum const [LINK]");
        }
        LINK = constructor("Links", PredefinedField.LINKS, true, false, "LINK", null);
      } else {
        if (log.isDebugEnabled()) {
          log.debug("Update enum const [LINK]");
        }
        PropertyImpl.updateConstructor("Links", PredefinedField.LINKS, true, false, LINK);
      }
    }
    // initStaticVariables has an empty body. INITED is set only after every constant has been
    // assigned.
    initStaticVariables();
    INITED = true;
  }

  /**
   * Compares, by identity, the store that PRIORITY came from with the "transientEntityStore" bean.
   * On a mismatch it clears all 21 constants so init fetches them again from the new store. The
   * category maps are not cleared here; init overwrites each of their keys as it re-registers the
   * constants.
   */
  private static boolean initedForCurrentStore() {
    TransientEntityStore initedForStore = (TransientEntityStore) PRIORITY.getStore();
    boolean res = initedForStore == (TransientEntityStore) ServiceLocator.getBean("transientEntityStore");
    if (!(res)) {
      PRIORITY = null;
      TYPE = null;
      STATE = null;
      ASSIGNEE = null;
      REPORTER = null;
      SUBSYSTEM = null;
      AFFECTS_VERSION = null;
      FIXED_VERSION = null;
      COMMENTS = null;
      ISSUE_ID = null;
      UPDATED = null;
      UPDATER = null;
      PROJECT = null;
      CREATED = null;
      RESOLVED = null;
      VOTE = null;
      SUMMARY = null;
      TAGS = null;
      FIXED_BUILD = null;
      FAVORITE = null;
      LINK = null;
    }
    return res;
  }

  private static void initStaticVariables() {
  }

  private static void initReferencedEnums() {
  }

  /**
   * Queries Property entities whose stored constant name equals the argument. It returns null when
   * there is none, and the first match when there are several.
   */
  private static Entity find(String enumConstName) {
    if (log.isDebugEnabled()) {
      log.debug("Look for enum const [" + enumConstName + "]");
    }
    Iterable<Entity> s = new TreeKeepingEntityIterable(null, "Property", new QueryTree.PropertyEqual("__ENUM_CONST_NAME__", enumConstName));
    if (QueryOperations.isEmpty(s)) {
      return null;
    } else {
      return QueryOperations.getFirst(s);
    }
  }

  /**
   * A fresh store query on each call, not cached. Among the constants defined here, every one
   * except COMMENTS and TAGS has sortable set to true.
   */
  public static Iterable<Entity> getSortableValues() {
    return new TreeKeepingEntityIterable(null, "Property", new QueryTree.PropertyEqual("sortable", Boolean.TRUE));
  }

  /**
   * Converts each sort pair's category to its property entity, in input order. The Boolean
   * direction is not used, and pairs whose category is missing from the map are dropped. For
   * example, [(PRIORITY,true),(X,false),(TYPE,false)] with X unmapped gives [PRIORITY entity, TYPE
   * entity]. Empty input gives an empty list. The lookup depends on init having filled the map.
   */
  public static Iterable<Entity> toProperties(Iterable<Tuples._2<BaseField, Boolean>> sortPairs) {
    List<Entity> properties = ListSequence.fromList(new ArrayList<Entity>());
    if (Sequence.fromIterable(sortPairs).isNotEmpty()) {
      for (Tuples._2<BaseField, Boolean> sortPair : Sequence.fromIterable(sortPairs)) {
        if (MapSequence.fromMap(CATEGORY_TO_PROPERTY).containsKey(sortPair._0())) {
          ListSequence.fromList(properties).addElement(MapSequence.fromMap(CATEGORY_TO_PROPERTY).get(sortPair._0()));
        }
      }
    }
    return properties;
  }

  /**
   * Looks up the category by the property's current stored name, not by the entity itself. For
   * example, a property named "Assignee" yields PredefinedField.FOR, and a name that was never
   * registered finds nothing.
   */
  public static BaseField toCategory(Entity property) {
    return MapSequence.fromMap(PROPERTY_NAME_TO_CATEGORY).get((String) PrimitiveAssociationSemantics.get(property, "name", String.class, null));
  }

  /**
   * Each pair supplies a category that sorts the issues and a direction flag. With keys
   * [A,B,C,D,E], E is discarded, and the sorts run in the order D, C, B, A, so A is applied last.
   * Because each step reassigns issues, every sort receives the output of the previous one.
   */
  public static Iterable<Entity> sortDirected(Iterable<Entity> issues, Iterable<Tuples._2<BaseField, Boolean>> properties) {
    // Apply at most four sort keys, least significant first
    for (Tuples._2<BaseField, Boolean> property : ListSequence.fromList(Sequence.fromIterable(properties).take(4).toListSequence()).reversedList()) {
      issues = property._0().sort(issues, property._1());
    }
    return issues;
  }

  /**
   * On the first call it queries properties with reportable set to true, sorts them using a
   * comparator on the name, and copies the result into a list that later calls return unchanged.
   * Among the constants here, 16 are reportable; COMMENTS, ISSUE_ID, SUMMARY, FAVORITE and LINK
   * are not.
   */
  public static Iterable<Entity> getReportProperties() {
    if (REPORT_PROPERTIES == null) {
      // toListSequence copies the sorted result into a list, so the cached value is a fixed list
      // rather than a query that runs again each time it is read.
      REPORT_PROPERTIES = Sequence.fromIterable(SortOperations.sort("Property", "name", new TreeKeepingEntityIterable(null, "Property", new QueryTree.PropertyEqual("reportable", Boolean.TRUE)), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        }
      }), true)).toListSequence();
    }
    // A property added or changed after the first call does not appear in this cached result.
    return REPORT_PROPERTIES;
  }
}
