/*
 * Defines the fixed set of fields used to filter, match and sort issues, each constant built from
 * an ordinal, an alias spec string, a multivalue flag, a visibility bit and its tree keys. The
 * constructor parses the spec into FieldAlias objects, picks the presentation alias, turns the bit
 * into a mask and appends the instance to a static registry, so values() returns the constants in
 * declaration order. Filtering, single-issue matching and ranges are passed on to the IFilterField
 * argument together with this field. Visibility reads and writes go through a PropertyVisibility
 * entity using the mask, and sort chooses a per-field key and default direction before falling
 * back to BaseField.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.service.IssueService;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class PredefinedField extends BaseField {
  /**
   * Registry filled by the constructor as each constant below is created; it must stay declared
   * above them, since static initializers run in textual order and the list would otherwise still
   * be null when the first constructor appends to it.
   */
  private static List<PredefinedField> VALUES = ListSequence.fromList(new ArrayList<PredefinedField>());

  /**
   * Each spec is "alias:flags" parts joined by "|", where the flags p, s, f, v and c mark
   * presentation, sort, filter, visibility and command aliases. For TAG that yields "tag"
   * (presentation, command, filter, visibility), "tagged as" (filter) and "favorite" (sort); bit
   * 17 becomes mask 0x20000, and the trailing strings are the tree keys.
   */
  public static PredefinedField TAG = new PredefinedField(100, "tag:pcfv|tagged as:f|favorite:s", true, 17, "TAG");
  /**
   * A visibility bit of -1, as here, means the field has no visibility bit; UPDATED also carries
   * two tree keys, DATE and USER.
   */
  public static PredefinedField UPDATED = new PredefinedField(200, "updated:spf", false, -1, "DATE", "USER");
  public static PredefinedField UPDATED_BY = new PredefinedField(300, "updated by:f|updater:spf", false, -1, "USER");
  public static PredefinedField COMMENTED = new PredefinedField(400, "commented:pf", false, -1, "DATE", "USER");
  public static PredefinedField COMMENTED_BY = new PredefinedField(500, "commenter:fp|commented by:f|comments:v", false, 8, "USER");
  public static PredefinedField CREATED = new PredefinedField(600, "created:spf", false, -1, "DATE", "USER");
  public static PredefinedField RESOLVED = new PredefinedField(700, "resolved date:spf", false, -1, "DATE");
  public static PredefinedField STATE = new PredefinedField(800, "state:spfvc", false, 2, "STATE");
  public static PredefinedField PRIORITY = new PredefinedField(900, "priority:spfvc", false, 0, "PRIORITY");
  public static PredefinedField TYPE = new PredefinedField(1000, "type:spfvc", false, 1, "TYPE");
  public static PredefinedField PROJECT = new PredefinedField(1100, "project:spfc", false, -1, "PROJECT");
  public static PredefinedField IN = new PredefinedField(1200, "in:f|project or subsystem:p", false, -1, "PROJECT", "SUBSYSTEM");
  public static PredefinedField SUBSYSTEM = new PredefinedField(1300, "subsystem:spfvc", false, 5, "SUBSYSTEM");
  public static PredefinedField AFFECTS = new PredefinedField(1400, "affects:fc|affecting:fc|that affect:f|affected version:spfvc", true, 6, "VERSION");
  public static PredefinedField FIXEDIN = new PredefinedField(1500, "fix for:fc|fixed in:fc|fix version:spfcv", true, 7, "VERSION");
  public static PredefinedField FIXEDIN_BUILD = new PredefinedField(1600, "fixed in:p|fix build:sv", false, 18, "VERSION");
  public static PredefinedField FOR = new PredefinedField(1700, "for:fc|assigned to:fc|assignee:spfvc", false, 3, "USER");
  public static PredefinedField BY = new PredefinedField(1800, "by:f|reported by:f|reporter:spfv|created by:f", false, 4, "USER");
  public static PredefinedField ISSUE = new PredefinedField(1900, "issue id:spf", false, -1, "ISSUE_ID");
  public static PredefinedField LINKS = new PredefinedField(1950, "links:spf", false, -1, "ISSUE_ID");
  public static PredefinedField SAVED_QUERY = new PredefinedField(2000, "saved search:pf", false, -1, "SAVED_QUERY");
  public static PredefinedField VOTED_BY = new PredefinedField(2100, "voted by:f|voter:fp", false, -1, "USER");
  /**
   * VOTES and SUMMARY pass no tree keys, so their treeKeys sequence is empty.
   */
  public static PredefinedField VOTES = new PredefinedField(2150, "votes:sp", false, -1);
  public static PredefinedField SORT_BY = new PredefinedField(2200, "sort by:pf|order by:f", false, -1, "CATEGORY");
  public static PredefinedField SUMMARY = new PredefinedField(2300, "summary:sp", false, -1);
  public static PredefinedField USER = new PredefinedField(2400, "user:p", false, -1, "USER");
  public static PredefinedField VERSION = new PredefinedField(2500, "version:p", true, -1, "VERSION");
  public static PredefinedField CUSTOM = new PredefinedField(2600, "custom:p", false, -1, "CUSTOM");

  /**
   * Sits one step of 100 above CUSTOM, which has the highest ordinal among the constants.
   */
  public static int CUSTOM_FIELD_ORDINAL = 2700;

  private int ordinal;
  private Iterable<String> treeKeys;

  private Iterable<FieldAlias> fieldAlias;
  private String presentation;
  private boolean multivalue;
  /**
   * Either a single set bit taken from the constructor's visibilityBit or -1 for a field without
   * one; bits must stay in 0..30, because 1 << 31 is negative and would be treated as "no bit" by
   * isVisible and setVisible.
   */
  private int visibilityMask;

  /**
   * Runs once per constant during static initialization; the aliases are parsed before the
   * presentation is picked because the pick reads this.fieldAlias.
   */
  private PredefinedField(final int ordinal, final String aliasesString, final boolean multivalue,
                            final int visibilityBit, final String... treeKeys) {
    this.ordinal = ordinal;
    this.treeKeys = Sequence.fromArray(treeKeys);
    this.fieldAlias = parse(aliasesString);
    // Bit 0 (PRIORITY) gives mask 1 and bit 3 (FOR) gives mask 8.
    if(visibilityBit >= 0) {
      this.visibilityMask = 0x1 << visibilityBit;
    } else {
      this.visibilityMask = -1;
    }
    this.multivalue = multivalue;
    // The presentation name is the first alias flagged p; for FIXEDIN_BUILD, "fixed in:p|fix
    // build:sv", that is "fixed in", even though "fix build" is the alias used for sorting and
    // visibility.
    FieldAlias presentationAlias = Sequence.fromIterable(this.fieldAlias).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
        return it.isPresentation();
      }
    });
    // When no alias carries the p flag, the first alias in the spec becomes the presentation name.
    if(presentationAlias == null) {
      presentationAlias = Sequence.fromIterable(fieldAlias).first();
    }
    this.presentation = presentationAlias.getAlias();
    // Registration comes last, so values() never sees a constant whose aliases or presentation are
    // still unset.
    ListSequence.fromList(VALUES).addElement(this);
  }
  @Override
  public Iterable<String> getTreeKeys() {
    return this.treeKeys;
  }
  @Override
  public Iterable<FieldAlias> getAliases() {
    return this.fieldAlias;
  }
  @Override
  public String getPresentation() {
    return this.presentation;
  }
  @Override
  public int getOrdinal() {
    return this.ordinal;
  }

  @Override
  public boolean isMultivalue() {
    return multivalue;
  }

  /**
   * Filtering and matching are double-dispatched: the parsed filter value does the work and
   * receives this field as an argument.
   */
  @Override
  public Iterable<Entity> filter(final IFilterField filterField, final Context context, final Entity me) {
    return filterField.filter(this, context, me);
  }
  @Override
  public boolean matchesIssue(final Entity issue, final IFilterField filterField, final Context context, final Entity me) {
    return filterField.matchesIssue(issue, this, context, me);
  }
  @Override
  public Iterable<Entity> rangeTo(final IFilterField leftBound, final IFilterField rightBound, final Context context, final Entity me) {
    return leftBound.rangeTo(rightBound, this, context, me);
  }

  // Visibility
  @Override
  public boolean isVisible(Entity propertyVisibility) {
    // A mask of -1 marks a field without a visibility bit: it always reads as hidden here, and
    // setVisible ignores writes.
    if(visibilityMask < 0) {
      return false;
    }
    // The PropertyVisibility entity is turned into its persistent class instance, which tests the
    // mask against that entity.
    return ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).isVisible(visibilityMask, propertyVisibility);
  }

  @Override
  public void setVisible(Entity propertyVisibility, final boolean value) {
    if(visibilityMask < 0) {
      return;
    }
    ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(propertyVisibility, "PropertyVisibility")).setVisible(visibilityMask, value, propertyVisibility);
  }

  /**
   * Each branch replaces a null direction with the field's default, false for priority, votes,
   * issue id, dates, tag and links and true for the name-like keys, then sorts. The six-argument
   * SortOperations calls name the linked entity type and property, then the issue type and link;
   * the four-argument ones name an issue property directly, and each comparator computes the same
   * key from one issue.
   */
  @Override
  public Iterable<Entity> sort(final Iterable<Entity> issues, Boolean ascDirection) {
    if(PRIORITY.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : false);
      return SortOperations.sort("IssuePriority", "priority", "Issue", "priority", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          // The last argument, -1, is the default key passed for a missing priority value.
          return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "priority"), "priority", Integer.class, -1);
        }
      }), ascDirection);
    }
    if(TYPE.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return SortOperations.sort("IssueType", "name", "Issue", "type", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "type"), "name", String.class, null);
        }
      }), ascDirection);
    }
    if(STATE.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return SortOperations.sort("IssueState", "ordinal", "Issue", "state", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          // State sorts on the state's ordinal byte rather than its name.
          return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "state"), "ordinal", Byte.class, null);
        }
      }), ascDirection);
    }
    if(FOR.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return SortOperations.sort("User", "fullName", "Issue", "assignee", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "assignee"), "fullName", String.class, null);
        }
      }), ascDirection);
    }
    if(BY.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return SortOperations.sort("User", "fullName", "Issue", "reporter", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "reporter"), "fullName", String.class, null);
        }
      }), ascDirection);
    }
    if(VOTES.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : false);
      // Votes is a property of the issue itself, so the shorter overload is used with no linked
      // type.
      return SortOperations.sort("Issue", "votes", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return PrimitiveAssociationSemantics.get(it, "votes", Integer.class, null);
        }
      }), ascDirection);
    }
    if(SUBSYSTEM.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return SortOperations.sort("ProjectSubsystem", "name", "Issue", "subsystem", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          // Defaults passed for missing values: "<no subsystem>" here, "<no version>" for
          // versions, "Next build" for the fix build and "<undefined>" for the project, while user
          // names and summaries pass null.
          return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "subsystem"), "name", String.class, "<no subsystem>");
        }
      }), ascDirection);
    }
    if(AFFECTS.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return SortOperations.sort("Version", "name", "Issue", "affectsVersions", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          // Issues with several affected versions sort by the first linked version, whereas the
          // fixed-in branch below uses the last one.
          return PrimitiveAssociationSemantics.get(QueryOperations.getFirst(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(it, "affectsVersions"))), "name", String.class, "<no version>");
        }
      }), ascDirection);
    }
    if(FIXEDIN.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return SortOperations.sort("Version", "name", "Issue", "fixVersions", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return PrimitiveAssociationSemantics.get(QueryOperations.getLast(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(it, "fixVersions"))), "name", String.class, "<no version>");
        }
      }), ascDirection);
    }
    if(FIXEDIN_BUILD.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return SortOperations.sort("ProjectBuild", "name", "Issue", "fixedInBuild", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "fixedInBuild"), "name", String.class, "Next build");
        }
      }), ascDirection);
    }
    if(ISSUE.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : false);
      // Issue id sorting is handed to IssueService rather than SortOperations.
      return IssueService.getIssuesSortedByKey(issues, ascDirection);
    }
    if(UPDATED.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : false);
      return SortOperations.sort("Issue", "updated", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          // The date properties are read without a type argument and cast to Long, with null as
          // the default.
          return (Long) PrimitiveAssociationSemantics.get(it, "updated", null);
        }
      }), ascDirection);
    }
    if(UPDATED_BY.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return SortOperations.sort("User", "fullName", "Issue", "updatedBy", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "updatedBy"), "fullName", String.class, null);
        }
      }), ascDirection);
    }
    if(PROJECT.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return SortOperations.sort("Project", "name", "Issue", "project", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(it, "project"), "name", String.class, "<undefined>");
        }
      }), ascDirection);
    }
    if(CREATED.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : false);
      return SortOperations.sort("Issue", "created", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return (Long) PrimitiveAssociationSemantics.get(it, "created", null);
        }
      }), ascDirection);
    }
    if(RESOLVED.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : false);
      return SortOperations.sort("Issue", "resolved", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return (Long) PrimitiveAssociationSemantics.get(it, "resolved", null);
        }
      }), ascDirection);
    }
    if(SUMMARY.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : true);
      return SortOperations.sort("Issue", "summary", issues, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return PrimitiveAssociationSemantics.get(it, "summary", String.class, null);
        }
      }), ascDirection);
    }
    // Sorting by tag splits the issues by the current user's Favorites tag, not by tag name: with
    // the default false, favorites come first, and with true, non-favorites come first.
    if(TAG.equals(this)) {
      ascDirection = (ascDirection != null ? ascDirection : false);
      Entity favoritesTag = IssueTagImpl.getTag(CurrentUserResidence.getResident(), "Favorites", false);
      // If the current user has no Favorites tag, the issues come back in their given order.
      if(!(EntityOperations.equals(favoritesTag, null))) {
        Iterable<Entity> has = QueryOperations.intersect(issues, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(favoritesTag, "issues")));
        Iterable<Entity> hasNo = QueryOperations.exclude(issues, new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(favoritesTag, "issues")));
        return (ascDirection ? QueryOperations.concat(hasNo, has) : QueryOperations.concat(has, hasNo));
      }
      else {
        return issues;
      }
    }
    if(LINKS.equals(this)) {
      // Links only gets a default direction of false here; the sorting itself is left to
      // BaseField.
      ascDirection = (ascDirection != null ? ascDirection : false);
    }
    // Fields with no branch above, such as COMMENTED or SAVED_QUERY, reach BaseField.sort with the
    // direction as passed, possibly null.
    return super.sort(issues, ascDirection);
  }

  /**
   * Returns the registry list itself, in declaration order, not a copy.
   */
  public static Iterable<PredefinedField> values() {
    return VALUES;
  }

  /**
   * Keeps fields with at least one v-flagged alias and sorts them by mask, ascending; with the
   * constants shown that gives PRIORITY (mask 1), TYPE (2), STATE (4), FOR, BY, SUBSYSTEM,
   * AFFECTS, FIXEDIN, COMMENTED_BY (256), TAG (0x20000) and FIXEDIN_BUILD (0x40000). The final
   * select only widens the element type to BaseField.
   */
  public static Iterable<BaseField> getVisibleFields() {
    return Sequence.fromIterable((Iterable<PredefinedField>) PredefinedField.values()).where(new IWhereFilter<PredefinedField>() {
      public boolean accept(final PredefinedField it) {
        return Sequence.fromIterable(it.getAliases()).any(new IWhereFilter<FieldAlias>() {
          public boolean accept(FieldAlias it) {
            return it.isVisibility();
          }
        });
      }
    }).sort(new ISelector<PredefinedField, Comparable<?>>() {
      public Comparable<?> select(PredefinedField it) {
        return it.visibilityMask;
      }
    }, true).<BaseField>select(new ISelector<PredefinedField, BaseField>() {
      public BaseField select(PredefinedField it) {
        return (BaseField) it;
      }
    });
  }

  /**
   * Builds a new two-element list, PRIORITY then TAG, on each call.
   */
  public static Iterable<BaseField> getOneLinerVisibleFields() {
    return ListSequence.fromListAndArray(new ArrayList<BaseField>(), new BaseField[]{PredefinedField.PRIORITY, PredefinedField.TAG});
  }

  // Parsing
  private static Iterable<FieldAlias> parse(String aliasesString) {
    String[] parts = aliasesString.split("\\|");
    List<FieldAlias> aliases = ListSequence.fromList(new ArrayList<FieldAlias>(parts.length));
    for (int i = 0; i < parts.length; i++) {
      int sep = parts[i].lastIndexOf(':');
      String alias = StringUtils.substring(parts[i], 0, sep);
      String flagsS = StringUtils.substring(parts[i], sep + 1);
      boolean presentation = flagsS.indexOf('p') != -1;
      boolean sort = flagsS.indexOf('s') != -1;
      boolean filter = flagsS.indexOf('f') != -1;
      boolean visibility = flagsS.indexOf('v') != -1;
      boolean command = flagsS.indexOf('c') != -1;

      // FieldAlias takes filter before sort, the reverse of the order the flags are computed
      // above, so keep the arguments matched by name when editing.
      ListSequence.fromList(aliases).addElement(new FieldAlias(i, alias, presentation, filter, sort, visibility, command));
    }
    return aliases;
  }
}
