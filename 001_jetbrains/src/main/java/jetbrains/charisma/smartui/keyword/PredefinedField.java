/*
 * Built-in search fields, each a singleton constant that adds itself to a static registry when it
 * is built, so the registry follows declaration order and equality is by identity. Alias and
 * presentation text come from a holder bean that is looked up on each call and keyed by these
 * instances. Filter, match and range calls are handed to the field value object when it is a
 * predefined kind, and give null or false otherwise. Sorting picks a strategy by comparing against
 * the constants. Static helpers build featured, visual-filter and name-lookup views over the
 * registry.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.plugins.CustomFieldEditorManager;
import jetbrains.charisma.service.IssueService;
import jetbrains.charisma.smartui.dto.PropertyVisibilityDTO;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldRangeValue;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.persistent.PropertyVisibilityImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByLinkProperty;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.LocalizationController;

import org.jetbrains.annotations.NotNull;

public class PredefinedField extends BaseField {
  private String predefinedFieldId;

  /**
   * A negative visibilityBit gives mask -1, meaning the field has no visibility bit. Otherwise the
   * mask is a single bit: TAG with bit 17 gets 1<<17 = 131072, and BY with bit 4 gets 16. The last
   * step appends the instance to VALUES, so every instance built here lands in values() unless it
   * is removed afterwards.
   */
  private PredefinedField(int ordinal, String predefinedFieldId, boolean multivalue, int visibilityBit, int visualFilterPosition, final String... treeKeys) {
    super();
    this.ordinal = ordinal;
    this.treeKeys = Sequence.fromArray(treeKeys);
    this.visibilityMask = (visibilityBit >= 0 ? (1 << visibilityBit) : -1);
    this.visualFilterPosition = visualFilterPosition;
    this.multivalue = multivalue;
    this.predefinedFieldId = predefinedFieldId;
    ListSequence.fromList(VALUES).addElement(this);
  }

  public Iterable<String> getTreeKeys() {
    Iterable<String> treeKeys = this.treeKeys;
    // The editor manager is fetched only when an applicationMetaData bean is defined. Without it,
    // or when the optional bean is absent, only the keys passed to the constructor are returned;
    // with it, the manager's extra keys for this field are appended after them.
    CustomFieldEditorManager customFieldEditorManager = (ServiceLocator.beanDefined("applicationMetaData") ? (CustomFieldEditorManager) ServiceLocator.getOptionalBean("customFieldEditorManager") : null);
    if (customFieldEditorManager != null) {
      treeKeys = Sequence.fromIterable(treeKeys).concat(Sequence.fromIterable(customFieldEditorManager.getAdditionalTreeKeys(this)));
    }
    return treeKeys;
  }

  @Override
  public Iterable<FieldAlias> getAliases() {
    // The holder is keyed by this instance and fills its entries in its constructor from values(),
    // so a field must already be registered, or added through addTestField, before this is called.
    return ((PredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder")).getAliases(this);
  }

  @Override
  public String getPresentation() {
    return ((PredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder")).getPresentation(this);
  }

  public String getCommand() {
    // Returns the text of the first alias flagged as a command, in the order the holder stored the
    // aliases.
    return Sequence.fromIterable(this.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
      public boolean accept(FieldAlias it) {
        return it.isCommand();
      }
    }).getAlias();
  }

  private int ordinal;

  @Override
  public int getOrdinal() {
    return ordinal;
  }

  String getPredefinedFieldId() {
    return predefinedFieldId;
  }

  private Iterable<String> treeKeys;
  private boolean multivalue;

  @Override
  public boolean isMultivalue() {
    return multivalue;
  }

  /**
   * This overload is not supported; callers must use the overload that also takes a Context.
   */
  protected boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    //shouldn't be invoked
    throw new UnsupportedOperationException();
  }

  public boolean acceptsFieldValue(Context context, Context.Activity activity, Iterable<Entity> projects, IFieldValue value) {
    //@todo: make complex object for this arguments
    boolean result = false;
    // Only a PredefinedFieldValue can accept a predefined field; any other value type, including
    // null, gives false.
    if (value instanceof PredefinedFieldValue) {
      result = ((PredefinedFieldValue) value).acceptsPredefinedField(context, activity, projects, this);
    }
    return result;
  }

  @Override
  public Iterable<Entity> filterHasField(Context context, Entity me) {
    return HasFieldUtil.filterHasField(this, me);
  }

  public Boolean matchesHasField(Entity issue, Context context, Entity me) {
    return HasFieldUtil.matchesHasField(this, issue, me);
  }

  public Iterable<Entity> filter(IFieldValue filterField, Context context, Entity me) {
    //@todo: make complex object for this arguments
    Iterable<Entity> result = null;
    // A value of any other type gives null rather than an empty sequence, so callers have to tell
    // "not applicable" apart from "no matches".
    if (filterField instanceof PredefinedFieldValue) {
      result = ((PredefinedFieldValue) filterField).filter(this, context, me);
    }
    return result;
  }

  public Boolean matchesIssue(Entity issue, IFieldValue filterField, Context context, Entity me) {
    Boolean result = null;
    if (filterField instanceof PredefinedFieldValue) {
      result = ((PredefinedFieldValue) filterField).matchesIssue(issue, this, context, me);
    }
    return result;
  }

  public Iterable<Entity> getIssueRange(IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    // Only the left bound's type is checked; the right bound is passed on to the range value as it
    // is, and any other left-bound type gives null.
    if (leftBound instanceof PredefinedFieldRangeValue) {
      return ((PredefinedFieldRangeValue) leftBound).getIssueRange(this, rightBound, context, me);
    }
    return null;
  }

  public Boolean matchesIssueRange(Entity issue, IFieldValue leftBound, IFieldValue rightBound, Context context, Entity me) {
    if (leftBound instanceof PredefinedFieldRangeValue) {
      return ((PredefinedFieldRangeValue) leftBound).matchesIssueRange(issue, this, rightBound, context, me);
    }
    return null;
  }

  private int visibilityMask;
  private int visualFilterPosition;


  public boolean isVisible(Entity visibility) {
    // Fields built with a negative visibility bit always report invisible, and setVisible does
    // nothing for them. Otherwise the single-bit mask is tested in the stored visibility, for
    // example 256 for COMMENTS (bit 8).
    if (visibilityMask < 0) {
      return false;
    }
    return ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(visibility, "PropertyVisibility")).isVisible(visibilityMask, visibility);
  }

  public boolean isVisible(PropertyVisibilityDTO visibility) {
    if (visibilityMask < 0) {
      return false;
    }
    return visibility.isVisible(visibilityMask);
  }

  public void setVisible(Entity visibility, boolean value) {
    if (visibilityMask < 0) {
      return;
    }
    ((PropertyVisibilityImpl) DnqUtils.getPersistentClassInstance(visibility, "PropertyVisibility")).setVisible(visibilityMask, value, visibility);
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    // Constants are compared by identity. A null direction takes a per-field default: ascending
    // for the name-like fields (BY, UPDATED_BY, PROJECT, SUMMARY) and descending for dates, votes,
    // issue key and star.
    if (BY.equals(this)) {
      ascDirection = (ascDirection != null ? (boolean) ascDirection : true);
      return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, "User", "fullName", "reporter", ascDirection));
    } else if (VOTES.equals(this)) {
      ascDirection = (ascDirection != null ? (boolean) ascDirection : false);
      return QueryOperations.query(issues, "Issue", new SortByProperty(null, "votes", ascDirection));
    } else if (ISSUE.equals(this)) {
      ascDirection = (ascDirection != null ? (boolean) ascDirection : false);
      return IssueService.getIssuesSortedByKey(issues, ascDirection);
    } else if (UPDATED.equals(this)) {
      ascDirection = (ascDirection != null ? (boolean) ascDirection : false);
      return QueryOperations.query(issues, "Issue", new SortByProperty(null, "updated", ascDirection));
    } else if (UPDATED_BY.equals(this)) {
      ascDirection = (ascDirection != null ? (boolean) ascDirection : true);
      return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, "User", "fullName", "updatedBy", ascDirection));
    } else if (PROJECT.equals(this)) {
      ascDirection = (ascDirection != null ? (boolean) ascDirection : true);
      return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, "Project", "name", "project", ascDirection));
    } else if (CREATED.equals(this)) {
      ascDirection = (ascDirection != null ? (boolean) ascDirection : false);
      return QueryOperations.query(issues, "Issue", new SortByProperty(null, "created", ascDirection));
    } else if (RESOLVED.equals(this)) {
      ascDirection = (ascDirection != null ? (boolean) ascDirection : false);
      return QueryOperations.query(issues, "Issue", new SortByProperty(null, "resolved", ascDirection));
    } else if (SUMMARY.equals(this)) {
      ascDirection = (ascDirection != null ? (boolean) ascDirection : true);
      return QueryOperations.query(issues, "Issue", new SortByProperty(null, "summary", ascDirection));
    } else if (STAR.equals(this)) {
      // If the current user has no star tag, the issues are returned in their incoming order.
      // Otherwise they are split into starred and unstarred by membership in the tag's issues and
      // joined; descending, the default, puts starred issues first.
      Entity starTag = IssueTagImpl.getTag(CurrentUserResidence.getResident(), IssueTagImpl.getStar(), false);
      if (!EntityOperations.equals(starTag, null)) {
        ascDirection = (ascDirection != null ? (boolean) ascDirection : false);
        Iterable<Entity> starred = QueryOperations.intersect(AssociationSemantics.getToMany(starTag, "issues"), issues);
        Iterable<Entity> unstarred = QueryOperations.exclude(issues, AssociationSemantics.getToMany(starTag, "issues"));
        if (ascDirection) {
          issues = QueryOperations.concat(unstarred, starred);
        } else {
          issues = QueryOperations.concat(starred, unstarred);
        }
      }
      return issues;
    } else {
      // Fields without a case of their own, such as TAG or COMMENTED_AT, fall back to the base
      // class ordering.
      return super.sort(issues, ascDirection);
    }
  }

  public Iterable<IFieldValue> getValues(Entity issue, Entity meUser, DateGrouping grouping) {
    return UsedValueUtil.getUsedValues(this, issue, meUser, grouping);
  }

  @Override
  public Iterable<IFieldValue> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity meUser) {
    return UsedValueUtil.selectUsedValues(this, issues, meUser);
  }

  public int getVisibilityMask() {
    return visibilityMask;
  }

  /**
   * Identity equality and identity hash keep each constant distinct as a key in the holder's map,
   * even for test fields that share other settings.
   */
  @Override
  public boolean equals(Object object) {
    return this == object;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }

  /**
   * Declared before the constants because static initializers run in textual order, so the list
   * exists when each constructor appends to it.
   */
  private static final List<PredefinedField> VALUES = ListSequence.fromList(new ArrayList<PredefinedField>());

  public static Iterable<PredefinedField> values() {
    return VALUES;
  }

  /**
   * The arguments are ordinal, localization key for aliases, multivalue flag, visibility bit (-1
   * for none), visual filter position (-1 for none) and tree keys.
   */
  public static final PredefinedField TAG = new PredefinedField(100, "predefined_field.tag", true, 17, 20, "TAG");

  public static final PredefinedField STAR = new PredefinedField(150, "predefined_field.star", true, -1, -1);

  public static final PredefinedField UPDATED = new PredefinedField(200, "predefined_field.updated", false, -1, 50, "DATE_TIME", "DATE_PERIOD");

  public static final PredefinedField UPDATED_BY = new PredefinedField(300, "predefined_field.updated_by", false, -1, 60);

  public static final PredefinedField COMMENTED_AT = new PredefinedField(400, "predefined_field.commented_at", false, -1, -1, "DATE_TIME", "DATE_PERIOD");

  public static final PredefinedField COMMENTED_BY = new PredefinedField(500, "predefined_field.commented_by", false, -1, -1);

  public static final PredefinedField CREATED = new PredefinedField(600, "predefined_field.created", false, -1, 40, "DATE_TIME", "DATE_PERIOD");

  public static final PredefinedField RESOLVED = new PredefinedField(700, "predefined_field.resolved", false, -1, 70, "DATE_TIME", "DATE_PERIOD");

  public static final PredefinedField PROJECT = new PredefinedField(1100, "predefined_field.project", false, -1, 10, "PROJECT");

  public static final PredefinedField ACTION = new PredefinedField(1500, "predefined_field.action", false, -1, -1, "ACTION");

  public static final PredefinedField BY = new PredefinedField(1800, "predefined_field.by", false, 4, 90);

  public static final PredefinedField ISSUE = new PredefinedField(1900, "predefined_field.issue", false, -1, -1, "ISSUE_ID", "ISSUE_NUMBER");

  public static final PredefinedField LINKS = new PredefinedField(1950, "predefined_field.links", false, -1, -1, "ISSUE_ID", "ISSUE_NUMBER");

  public static final PredefinedField SAVED_QUERY = new PredefinedField(2000, "predefined_field.saved_query", false, -1, -1, "SAVED_QUERY");

  public static final PredefinedField CONTEXT_FOLDER = new PredefinedField(2050, "predefined_field.context_folder", false, -1, -1, "PROJECT", "TAG", "SAVED_QUERY");

  public static final PredefinedField VOTED_BY = new PredefinedField(2100, "predefined_field.voted_by", false, -1, 100);

  public static final PredefinedField VOTES = new PredefinedField(2150, "predefined_field.votes", false, -1, -1);

  public static final PredefinedField SORT_BY = new PredefinedField(2200, "predefined_field.sort_by", false, -1, -1, "CATEGORY");

  public static final PredefinedField HAS = new PredefinedField(2250, "predefined_field.has", false, -1, -1, "CATEGORY");

  public static final PredefinedField SUMMARY = new PredefinedField(2300, "predefined_field.summary", false, -1, -1, "TEXT");

  public static final PredefinedField DESCRIPTION = new PredefinedField(2310, "predefined_field.description", false, -1, -1, "TEXT");

  public static final PredefinedField COMMENTS = new PredefinedField(2320, "predefined_field.comments", false, 8, -1, "TEXT");

  public static final PredefinedField WORK = new PredefinedField(2330, "predefined_field.work", true, -1, -1, "WORK_ITEM_TYPES", "DATE_TIME", "DATE_PERIOD", "PERIODS");

  public static final PredefinedField CODE = new PredefinedField(2340, "predefined_field.code", false, -1, -1, "TEXT");

  public static final PredefinedField CUSTOM = new PredefinedField(2600, "predefined_field.custom", false, -1, -1, "CUSTOM");

  public static final PredefinedField VISIBLE_TO = new PredefinedField(2610, "predefined_field.visible_to", false, -1, -1, "GROUP");
  /**
   * This is a plain int and not a field instance, so it never appears in values().
   */
  public static final int CUSTOM_FIELD_ORDINAL = 2700;
  public static final PredefinedField ATTACHMENTS = new PredefinedField(2800, "predefined_field.attachments", false, -1, -1, "TEXT");

  /**
   * Contains CREATED, UPDATED and RESOLVED in that order; it is declared after those constants so
   * none of them is null here.
   */
  public static Iterable<BaseField> INSTANT_FIELDS = Sequence.<BaseField>fromIterable(Sequence.<BaseField>singleton(CREATED).concat(Sequence.<BaseField>singleton(UPDATED)).concat(Sequence.<BaseField>singleton(RESOLVED)));

  /**
   * Keeps the fields that have at least one alias with the given flag, and orders them ascending
   * by the lowercased text of the first such alias, so the order depends on the current locale's
   * aliases.
   */
  public static Iterable<BaseField> getFeaturedFields(final AliasFlag flag) {
    return Sequence.fromIterable(PredefinedField.values()).where(new IWhereFilter<PredefinedField>() {
      public boolean accept(PredefinedField it) {
        return Sequence.fromIterable(it.getAliases()).any(new IWhereFilter<FieldAlias>() {
          public boolean accept(FieldAlias it) {
            return it.is(flag);
          }
        });
      }
    }).sort(new ISelector<PredefinedField, Comparable<?>>() {
      public Comparable<?> select(PredefinedField it) {
        return Sequence.fromIterable(it.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
          public boolean accept(FieldAlias it) {
            return it.is(flag);
          }
        }).getAlias().toLowerCase();
      }
    }, true).<BaseField>ofType(BaseField.class);
  }

  public static Iterable<BaseField> getOneLinerVisibleFields() {
    // Builds a new list on every call, holding only TAG.
    return ListSequence.fromListAndArray(new ArrayList<BaseField>(), TAG);
  }

  public static Iterable<BaseField> getFilterFields() {
    // Only fields with a non-negative position are kept, sorted ascending: PROJECT 10, TAG 20,
    // CREATED 40, UPDATED 50, UPDATED_BY 60, RESOLVED 70, BY 90, VOTED_BY 100.
    return Sequence.fromIterable(PredefinedField.values()).where(new IWhereFilter<PredefinedField>() {
      public boolean accept(PredefinedField it) {
        return it.visualFilterPosition >= 0;
      }
    }).sort(new ISelector<PredefinedField, Comparable<?>>() {
      public Comparable<?> select(PredefinedField it) {
        return it.visualFilterPosition;
      }
    }, true).<BaseField>ofType(BaseField.class);
  }

  public static PredefinedField createTestField(int ordinal, String aliasesString, boolean multivalue, int visibilityBit, int visualFilterPosition, final String... treeKeys) {
    // A random UUID is used as the id, so the field has no localization key. Its aliases come from
    // aliasesString through the holder, and it is then taken out of VALUES so that values() and
    // everything built on it never include test fields.
    PredefinedField field = new PredefinedField(ordinal, UUID.randomUUID().toString(), multivalue, visibilityBit, visualFilterPosition, treeKeys);
    ((PredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder")).addTestField(field, aliasesString);
    return ListSequence.fromList(VALUES).removeElement(field);
  }

  public static boolean isPredefinedFieldName(String name) {
    if (name == null) {
      return false;
    }
    // The name matches when it equals, ignoring case, any alias (command or not) of any registered
    // field; a null name is never a field name.
    return ListSequence.fromList(VALUES).translate(new ITranslator2<PredefinedField, FieldAlias>() {
      public Iterable<FieldAlias> translate(PredefinedField it) {
        return it.getAliases();
      }
    }).select(new ISelector<FieldAlias, String>() {
      public String select(FieldAlias it) {
        return it.getAlias().toLowerCase();
      }
    }).contains(name.toLowerCase());
  }

  @NotNull
  public static String getWatcher() {
    // In the default locale the literal "watcher" is used. Otherwise the first command alias of
    // STAR is used, and an IllegalStateException is thrown when STAR has none.
    if (LocalizationController.isDefaultLocale()) {
      return "watcher";
    } else {
      FieldAlias watcher = Sequence.fromIterable(STAR.getAliases()).findFirst(new IWhereFilter<FieldAlias>() {
        public boolean accept(FieldAlias it) {
          return it.isCommand();
        }
      });
      if (watcher != null) {
        return watcher.getAlias();
      }
    }
    throw new IllegalStateException("Cannot find command alias for predefined field 'star'");
  }

  public static Iterable<BaseField> getInstantFields() {
    return INSTANT_FIELDS;
  }
}
