/*
 * Static helpers read and derive agile board settings from a board entity (_this): its projects,
 * the prototypes it references through statePrototype, versionPrototype, timePrototype,
 * swimlaneSettings and colorCoding, and the bundles and values behind them. Most lookups turn a
 * prototype into the project custom field of each board project, then into that field's bundle and
 * its child value entities, so results span all board projects and name lookups stop at the first
 * match. Another group takes every CustomFieldPrototype, filters it by type and keeps those with
 * an instance in at least one board project, which supplies the field choice lists. Query helpers
 * parse the board's stored query into an error message and build a default backlog query that
 * hasDefaultBacklogQuery compares as text. Nothing is cached between calls, so every result is
 * read from the store at call time.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.customfields.complex.build.MultiBuildFieldType;
import jetbrains.charisma.customfields.complex.build.SingleBuildFieldType;
import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldImpl;
import jetbrains.charisma.customfields.complex.common.SingleBundleFieldType;
import jetbrains.charisma.customfields.complex.enumeration.SingleEnumFieldType;
import jetbrains.charisma.customfields.complex.state.GroupStateFieldValue;
import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.customfields.complex.version.MultiVersionFieldType;
import jetbrains.charisma.customfields.complex.version.SingleVersionFieldType;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.OrExpressionParser;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.TagFieldValue;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.parser.search.SearchRequestParser;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.GenericSort;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.CollectionSequence;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.ASTType;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileExt {
  /**
   * Collects the null-value texts of the state field across the board's projects: each project's
   * state field is looked up, and only fields that exist and allow an empty value add their
   * nullValueText. The HashSet merges duplicates, so two projects using the same text give one
   * entry, and the order is not defined. If no project allows an empty state, the result is empty.
   */
  public static Iterable<String> getColumnsNullValueTexts(final Entity _this) {
    Collection<String> nullValueTexts = CollectionSequence.fromCollection(new HashSet<String>());
    for (Entity project : Sequence.fromIterable(((AgileImpl)DnqUtils.getPersistentClassInstance(_this, "Agile")).getProjects(_this))) {
      Entity pcf = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "statePrototype"), "CustomFieldPrototype")).getProjectCustomField(project, AssociationSemantics.getToOne(_this, "statePrototype"));
      // The null test comes first so canBeEmpty is never read from a project that lacks the state
      // field.
      if (!(EntityOperations.equals(pcf, null)) && (Boolean)PrimitiveAssociationSemantics.get(pcf, "canBeEmpty", Boolean.class, null)) {
        CollectionSequence.fromCollection(nullValueTexts).addElement((String)PrimitiveAssociationSemantics.get(pcf, "nullValueText", String.class, null));
      }
    }
    return nullValueTexts;
  }

  /**
   * Gathers the version project fields of all board projects in project order, keeps those with
   * canBeEmpty true and reads nullValueText from the first. With project A (canBeEmpty false) and
   * project B (true, text "Unscheduled"), the result is "Unscheduled".
   */
  public static String getVersionNullValueText(final Entity _this) {
    return (String)PrimitiveAssociationSemantics.get(QueryOperations.getFirst(QueryOperations.query(getProjectCustomFields(_this, AssociationSemantics.getToOne(_this, "versionPrototype")), "ProjectCustomField", new PropertyEqual("canBeEmpty", Boolean.TRUE))), "nullValueText", String.class, null);
  }

  /**
   * Applies the same canBeEmpty filter as getVersionNullValueText but only reports whether any
   * board project's version field may be empty.
   */
  public static boolean versionFieldCaneBeEmpty(final Entity _this) {
    return !(QueryOperations.isEmpty(QueryOperations.query(getProjectCustomFields(_this, AssociationSemantics.getToOne(_this, "versionPrototype")), "ProjectCustomField", new PropertyEqual("canBeEmpty", Boolean.TRUE))));
  }

  /**
   * Column values are the possible values of the state prototype, taken from all board projects.
   */
  public static Iterable<String> getPossibleColumnsValues(final Entity _this) {
    return getPossibleValues(_this, AssociationSemantics.getToOne(_this, "statePrototype"));
  }

  /**
   * Hidden states live in one string property; AgileImpl.toValuesSequence splits it and
   * setHiddenSates writes it back with the matching toValuesString, so the two must stay a pair.
   */
  public static Iterable<String> getHiddenStates(final Entity _this) {
    return AgileImpl.toValuesSequence((String)PrimitiveAssociationSemantics.get(_this, "hiddenStates", String.class, null));
  }

  /**
   * Overwrites the whole stored list; a single state is added or removed by passing the full new
   * list.
   */
  public static void setHiddenSates(final Entity _this, Iterable<String> hiddenStates) {
    PrimitiveAssociationSemantics.set(_this, "hiddenStates", AgileImpl.toValuesString(hiddenStates), String.class);
  }

  /**
   * The column is resolved through the issue's own project, because each project can bind the
   * state prototype to a different bundle.
   */
  public static Entity getColumnForIssue(final Entity _this, Entity issue, String columnName) {
    return getColumnForProject(_this, AssociationSemantics.getToOne(issue, "project"), columnName);
  }

  /**
   * Finds the value named columnName in the bundle of the project's state field. Returns null when
   * the field is not bundle-based; otherwise the first child with that name, and on several
   * matches the first one wins.
   */
  public static Entity getColumnForProject(final Entity _this, Entity project, String columnName) {
    Entity field = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "statePrototype"), "CustomFieldPrototype")).getProjectCustomField(project, AssociationSemantics.getToOne(_this, "statePrototype"));
    if (DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      // The bundle is cast to FieldBundle to reach its children, and the matching child is cast to
      // LocalizableField for callers.
      return DnqUtils.cast(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(DnqUtils.cast(((ProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getBundle(field), "FieldBundle"), "children"), "Field", new PropertyEqual("name", columnName))), "LocalizableField");
    }
    return null;
  }

  /**
   * Distinct bundles behind the board's state prototype across all board projects.
   */
  public static Iterable<Entity> getAllColumnBundles(final Entity _this) {
    return getAllBundles(_this, AssociationSemantics.getToOne(_this, "statePrototype"));
  }

  /**
   * Distinct bundles behind the board's version prototype across all board projects.
   */
  public static Iterable<Entity> getAllVersionBundles(final Entity _this) {
    return getAllBundles(_this, AssociationSemantics.getToOne(_this, "versionPrototype"));
  }

  /**
   * Maps each project field of the prototype to its bundle and removes duplicates, so projects
   * sharing a bundle list it once. Three projects where two share bundle X and one uses Y give X
   * and Y. Each field is cast to BundleProjectCustomField, so the prototype is expected to be
   * bundle-based.
   */
  public static Iterable<Entity> getAllBundles(final Entity _this, final Entity customFieldPrototype) {
    return (Iterable<Entity>)Sequence.fromIterable(((Iterable<Entity>)Sequence.fromIterable(((Iterable<Entity>)getAllProjectField(_this, customFieldPrototype))).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return ((BundleProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(it, "BundleProjectCustomField")).getBundle(it);
      }
    }))).distinct();
  }

  /**
   * Looks up the prototype's project field in each board project and keeps only non-null ones;
   * projects without that field are skipped, so the result can be shorter than the project list.
   */
  public static Iterable<Entity> getAllProjectField(final Entity _this, final Entity customFieldPrototype) {
    return Sequence.fromIterable(((AgileImpl)DnqUtils.getPersistentClassInstance(_this, "Agile")).getProjects(_this)).select(new ISelector<Entity, Entity>() {
      public Entity select(Entity it) {
        return ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(customFieldPrototype, "CustomFieldPrototype")).getProjectCustomField(it, customFieldPrototype);
      }
    }).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, null));
      }
    });
  }

  /**
   * A state counts as editable only when UPDATE is granted on every entity that uses a state
   * bundle containing a child named stateName. The bundles are narrowed to those holding the
   * state, expanded to their usages, deduplicated, and the result is true when none fails the
   * access check. If no bundle contains the state, nothing is checked and the result is true.
   */
  public static boolean isStateEditable(final Entity _this, final String stateName) {
    Iterable<Entity> bundles = getAllColumnBundles(_this);
    bundles = ((Iterable<Entity>)Sequence.fromIterable(bundles).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(it, "children"), "Field", new PropertyEqual("name", stateName))));
      }
    }));

    return QueryOperations.isEmpty(Sequence.fromIterable(QueryOperations.distinct(Sequence.fromIterable(bundles).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return ((BundleImpl)DnqUtils.getPersistentClassInstance(it, "Bundle")).getUsages(it);
      }
    }))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // Each usage is treated as a Project here to ask isAccessible for Operation.UPDATE.
        return !(((ProjectImpl)DnqUtils.getPersistentClassInstance(it, "Project")).isAccessible(Operation.UPDATE, it));
      }
    }));
  }

  /**
   * Looks the name up among the values of the state prototype's bundles.
   */
  public static Entity getColumnByName(final Entity _this, String stateName) {
    return getFieldByName(_this, AssociationSemantics.getToOne(_this, "statePrototype"), stateName);
  }

  /**
   * Scans the prototype's bundles in order and returns the first child named fieldName. With
   * bundles X and Y where only Y holds "Open", X yields nothing and Y's value is returned; when no
   * bundle holds the name, the value falls through as null.
   */
  public static Entity getFieldByName(final Entity _this, final Entity prototype, final String fieldName) {
    Entity field = null;
    for (Entity bundle : Sequence.fromIterable(getAllBundles(_this, prototype))) {
      field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", fieldName)));
      if (!(EntityOperations.equals(field, null))) {
        return field;
      }
    }
    return field;
  }

  /**
   * Turns a stored raw value into display text according to the prototype's type: bundle types
   * show the matching value's presentation, user types show the visible name with login of the
   * user found by login. When nothing matches, or the type is neither kind, the raw value comes
   * back unchanged.
   */
  public static String getValuePresentation(final Entity _this, final Entity prototype, String value) {
    CustomFieldType type = ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype);
    if (type instanceof BundleCustomFieldType) {
      Entity field = getFieldByName(_this, prototype, value);
      if (!(EntityOperations.equals(field, null))) {
        return ((FieldImpl)DnqUtils.getPersistentClassInstance(field, "Field")).getPresentation(field);
      }

    } else if (type instanceof UserFieldType) {
      // A query with a null source searches across all User entities by the login property.
      Entity user = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", value)));
      if (!(EntityOperations.equals(user, null))) {
        return ((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user);
      }

    }
    return value;
  }

  /**
   * Expands every state bundle of the board to its usages and returns each once; the usages are
   * not limited to the board's own projects.
   */
  public static Iterable<Entity> getStateBundlesUsages(final Entity _this) {
    return QueryOperations.distinct(Sequence.fromIterable(((Iterable<Entity>)getAllBundles(_this, AssociationSemantics.getToOne(_this, "statePrototype")))).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        return ((BundleImpl)DnqUtils.getPersistentClassInstance(it, "Bundle")).getUsages(it);
      }
    }));
  }

  public static Iterable<String> getPossibleValues(final Entity _this, Entity prototype) {
    // Hands the board's projects to AgileImpl.getPossibleValues, so values come from all of them
    // for the given prototype.
    return AgileImpl.getPossibleValues(((AgileImpl)DnqUtils.getPersistentClassInstance(_this, "Agile")).getProjects(_this), prototype);
  }

  /**
   * Turns each board project into zero or one project field: a singleton when the project has the
   * prototype's field, an empty ProjectCustomField query otherwise. The flattened result is what
   * the two version methods filter by canBeEmpty with QueryOperations.query.
   */
  private static Iterable<Entity> getProjectCustomFields(final Entity _this, final Entity prototype) {
    Iterable<Entity> result = Sequence.fromIterable(((AgileImpl)DnqUtils.getPersistentClassInstance(_this, "Agile")).getProjects(_this)).translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity it) {
        Entity cusomtField = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getProjectCustomField(it, prototype);
        if (!(EntityOperations.equals(cusomtField, null))) {
          return QueryOperations.singleton(cusomtField);
        }
        return QueryOperations.empty("ProjectCustomField");
      }
    });
    return result;
  }

  /**
   * Builds "name (projects)" from the board name and its project names joined by ", "; an unnamed
   * project shows IssueFolderImpl.getNullName(). A board "Sprint" with projects "Core" and "Web"
   * gives "Sprint (Core, Web)". A null board throws NullPointerException before any property is
   * read.
   */
  public static String getDisplayName(final Entity _this) {
    if (EntityOperations.equals(_this, null)) {
      throw new NullPointerException();
    }
    return ((String)PrimitiveAssociationSemantics.get(_this, "name", String.class, null)) + " (" + IterableUtils.join(Sequence.fromIterable(((AgileImpl)DnqUtils.getPersistentClassInstance(_this, "Agile")).getProjects(_this)).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
      }
    }), ", ") + ")";
  }

  /**
   * Parses the board's stored query and returns the first parse error's message. If parsing
   * succeeds, it walks every alone-value node and returns a localized warning at the first value
   * that is neither a project nor a tag value. Null means neither problem was found.
   */
  public static String getQueryErrorMessage(final Entity _this) {
    Context context = new Context();
    // One Context instance is passed to parse, getParseErrors and getMessage, so all three work on
    // the same parse state.
    ParseResult result = ((Parser)ServiceLocator.getBean("parser")).parse(null, (String)PrimitiveAssociationSemantics.get(_this, "query", String.class, null), context);
    Iterable<ParseError> parseErrors = result.getParseErrors(context, CurrentUserResidence.getResident());
    if (Sequence.fromIterable(parseErrors).isNotEmpty()) {
      return ((ParseError)Sequence.fromIterable(parseErrors).first()).getMessage(context);
    } else {
      // Only ALONE_VALUE descendants of the parsed tree are checked; field-qualified terms are
      // never inspected.
      for (ASTNode nodeValue : Sequence.fromIterable(result.getAST().descendants(new ASTType[]{SearchRequestParser.ALONE_VALUE}))) {
        for (IFieldValue value : Sequence.fromIterable(((SearchRequestParser.AloneValueASTNode)nodeValue).filterValues)) {
          if (!(value instanceof ProjectFieldValue) && !(value instanceof TagFieldValue)) {
            return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("AgileExt.Try_to_avoid_alone_values_except_projects_in_this_query", new Object[0]);
          }
        }
      }
    }
    return null;
  }

  /**
   * Keeps prototypes whose type is the single or the multi version type bean, then only those used
   * in a board project. The type test compares identity with beans from ServiceLocator.
   */
  public static Iterable<Entity> getVersionFields(final Entity _this) {
    return filterAcceptableByAnyAgileProject(_this, ((Iterable<Entity>)Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        CustomFieldType type = ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it);
        return type == ((SingleVersionFieldType)ServiceLocator.getBean("singleVersionFieldType")) || type == ((MultiVersionFieldType)ServiceLocator.getBean("multiVersionFieldType"));
      }
    })));
  }

  /**
   * AgileImpl.isEstimationField decides which prototypes qualify, then the board project filter
   * applies.
   */
  public static Iterable<Entity> getEstimationFields(final Entity _this) {
    return filterAcceptableByAnyAgileProject(_this, ((Iterable<Entity>)Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return AgileImpl.isEstimationField(it);
      }
    })));
  }

  /**
   * Any prototype whose type is a BundleCustomFieldType qualifies, restricted to prototypes used
   * in a board project.
   */
  public static Iterable<Entity> getBundleFields(final Entity _this) {
    return filterAcceptableByAnyAgileProject(_this, ((Iterable<Entity>)Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it) instanceof BundleCustomFieldType;
      }
    })));
  }

  /**
   * Single-valued bundle fields plus the single user field, used by getSwimlaneSettingsFields for
   * attribute-based swimlanes.
   */
  static Iterable<Entity> getSingleBundleAndUserFields(final Entity _this) {
    return filterAcceptableByAnyAgileProject(_this, ((Iterable<Entity>)Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        CustomFieldType type = ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it);
        return type instanceof SingleBundleFieldType || type == ((SingleUserFieldType)ServiceLocator.getBean("singleUserFieldType"));
      }
    })));
  }

  public static Iterable<Entity> getSwimlaneSettingsFields(final Entity _this) {
    // Attribute-based swimlane settings choose from single bundle and user fields; with no
    // settings or another kind of settings, all bundle fields are offered.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(_this, "swimlaneSettings"), null)) && DnqUtils._instanceOf(AssociationSemantics.getToOne(_this, "swimlaneSettings"), "AttributeBasedSwimlaneSettings")) {
      return getSingleBundleAndUserFields(_this);
    }
    return getBundleFields(_this);
  }

  /**
   * Builds the color coding choices: first a ColorCodingWrapper made without a field, then one
   * wrapper per bundle field of the board except both build field types. Bundle fields State,
   * Priority and Fixed in build give three entries: the fieldless wrapper, State and Priority.
   */
  public static Iterable<ColorCodingWrapper> getColorCodingValues(final Entity _this) {
    return Sequence.fromIterable(Sequence.singleton(new ColorCodingWrapper())).concat(Sequence.fromIterable(((Iterable<Entity>)getBundleFields(_this))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        CustomFieldType type = ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it);
        return type != ((SingleBuildFieldType)ServiceLocator.getBean("singleBuildFieldType")) && type != ((MultiBuildFieldType)ServiceLocator.getBean("multiBuildFieldType"));
      }
    }).select(new ISelector<Entity, ColorCodingWrapper>() {
      public ColorCodingWrapper select(Entity it) {
        return new ColorCodingWrapper(it);
      }
    }));
  }

  /**
   * Only the single enum type bean matches by identity, so other enum-like types are left out.
   */
  public static Iterable<Entity> getBundleEnumFields(final Entity _this) {
    return filterAcceptableByAnyAgileProject(_this, ((Iterable<Entity>)Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it) == ((SingleEnumFieldType)ServiceLocator.getBean("singleEnumFieldType"));
      }
    })));
  }

  /**
   * Column candidates are prototypes of the state type or the single enum type that are used in a
   * board project.
   */
  public static Iterable<Entity> getColumnsFields(final Entity _this) {
    return filterAcceptableByAnyAgileProject(_this, ((Iterable<Entity>)Sequence.fromIterable(QueryOperations.queryGetAll("CustomFieldPrototype")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        CustomFieldType type = ((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getType(it);
        return type == ((SingleStateFieldType)ServiceLocator.getBean("stateFieldType")) || type == ((SingleEnumFieldType)ServiceLocator.getBean("singleEnumFieldType"));
      }
    })));
  }

  /**
   * Builds the default backlog query: per board project a clause with the project name, the
   * version field's null-value text when the project has a version field, and the localized
   * unresolved value. Projects Core (version field with empty text "Unscheduled") and Web (no
   * version field) give Core's clause with three terms, the or keyword, then Web's clause with
   * project and unresolved only. Returns null when no keyword node is found for the version
   * prototype.
   */
  public static String generateBacklogQuery(final Entity _this) {
    final CustomFieldNode versionNode = CustomFieldNode.findKeyWord(((PrefixTrees)ServiceLocator.getBean("prefixTrees")), AssociationSemantics.getToOne(_this, "versionPrototype"));
    if (versionNode != null) {
      // one sub-query per project, ordered by project id and joined with "or"
      String query = IterableUtils.join(Sequence.fromIterable(QueryOperations.query(((AgileImpl)DnqUtils.getPersistentClassInstance(_this, "Agile")).getProjects(_this), "Project", new GenericSort(null, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return it.getId().getLocalId();
        }
      }), true))).select(new ISelector<Entity, String>() {
        public String select(Entity project) {
          // A fresh builder per project keeps each project's terms in its own clause.
          final QueryBuilder builder = new QueryBuilder();
          Entity versionField = ((CustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "versionPrototype"), "CustomFieldPrototype")).getProjectCustomField(project, AssociationSemantics.getToOne(_this, "versionPrototype"));
          builder.append(PredefinedField.PROJECT, (String)PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()));
          if (!(EntityOperations.equals(versionField, null))) {
            builder.append(versionNode.getField(), (String)PrimitiveAssociationSemantics.get(versionField, "nullValueText", String.class, null));
          }
          // The unresolved term follows the localizer's current locale, so the generated text and
          // the match in hasDefaultBacklogQuery change with that locale.
          builder.appendPositiveAloneValue(GroupStateFieldValue.getUnresolvedInLocale(((Localizer)ServiceLocator.getBean("localizer")).getLocale()));
          return builder.toQuery();
        }
      }), " " + OrExpressionParser.getOr() + " ");
      return query;
    }
    return null;
  }

  /**
   * Every prototype with an instance in at least one board project, whatever its type.
   */
  public static Iterable<Entity> getPrototypes(final Entity _this) {
    return filterAcceptableByAnyAgileProject(_this, ((Iterable<Entity>)QueryOperations.queryGetAll("CustomFieldPrototype")));
  }

  /**
   * True only when the backlog exists, its query is non-empty and it equals a freshly generated
   * default exactly. Any edit to the text, or a project rename that changes the generated names,
   * makes it false.
   */
  public static boolean hasDefaultBacklogQuery(final Entity _this) {
    String currentQuery = checkedQuery(AssociationSemantics.getToOne(_this, "backlog"));
    return currentQuery != null && currentQuery.length() > 0 && currentQuery.equals(generateBacklogQuery(_this));
  }

  /**
   * Keeps prototypes with at least one instance whose project is in the board's projects
   * association. Each prototype's instances are scanned until one matches.
   */
  private static Iterable<Entity> filterAcceptableByAnyAgileProject(final Entity _this, final Iterable<Entity> source) {
    return Sequence.fromIterable(source).where(new IWhereFilter<Entity>() {
      public boolean accept(final Entity prototype) {
        return !(QueryOperations.isEmpty(Sequence.fromIterable(AssociationSemantics.getToMany(prototype, "instances")).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity projectCF) {
            return QueryOperations.contains(AssociationSemantics.getToMany(_this, "projects"), AssociationSemantics.getToOne(projectCF, "project"));
          }
        })));
      }
    });
  }

  /**
   * Returns the wrapper of the board's color coding, or null when the board has none.
   */
  public static ColorCodingWrapper getColorCodingWrapper(final Entity _this) {
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(_this, "colorCoding"), null))) {
      return ((CardColorCodingImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "colorCoding"), "CardColorCoding")).getWrapper(AssociationSemantics.getToOne(_this, "colorCoding"));
    } else
    {
      return null;
    }
  }

  /**
   * Returns prototypes the board could use that it does not already reference. The used set always
   * takes the state and version prototypes and adds the swimlane field, time prototype and color
   * coding prototype only when present. With acceptable State, Fix versions, Priority and Type,
   * and Priority used for swimlanes, the result is Type.
   */
  public static Iterable<Entity> getNotAttachedButUsedPrototypes(final Entity _this) {
    Iterable<Entity> acceptablePrototypes = getPrototypes(_this);

    Set<Entity> usedPrototypes = SetSequence.fromSetAndArray(new HashSet<Entity>(), new Entity[]{AssociationSemantics.getToOne(_this, "statePrototype"), AssociationSemantics.getToOne(_this, "versionPrototype")});
    // checkedUsedField covers both missing swimlane settings and settings without a used field
    // before getUsedField is called again for the value added.
    if (!(EntityOperations.equals(checkedUsedField(AssociationSemantics.getToOne(_this, "swimlaneSettings")), null))) {
      SetSequence.fromSet(usedPrototypes).addElement(((SwimlaneSettingsImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "swimlaneSettings"), "SwimlaneSettings")).getUsedField(AssociationSemantics.getToOne(_this, "swimlaneSettings")));
    }
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(_this, "timePrototype"), null))) {
      SetSequence.fromSet(usedPrototypes).addElement(AssociationSemantics.getToOne(_this, "timePrototype"));
    }
    if (!(EntityOperations.equals(checkedPrototype(AssociationSemantics.getToOne(_this, "colorCoding")), null))) {
      SetSequence.fromSet(usedPrototypes).addElement(((CardColorCodingImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(_this, "colorCoding"), "CardColorCoding")).getPrototype(AssociationSemantics.getToOne(_this, "colorCoding")));
    }
    return QueryOperations.exclude(usedPrototypes, acceptablePrototypes);
  }

  // null-safe read of the entity's "query" property
  private static String checkedQuery(final Entity entity) {
    if (!(EntityOperations.equals(null, entity))) {
      return (String)PrimitiveAssociationSemantics.get(entity, "query", String.class, null);
    }
    return null;
  }

  // null-safe access to the swimlane settings' used field
  private static Entity checkedUsedField(final Entity entity) {
    if (!(EntityOperations.equals(null, entity))) {
      return ((SwimlaneSettingsImpl)DnqUtils.getPersistentClassInstance(entity, "SwimlaneSettings")).getUsedField(entity);
    }
    return null;
  }

  // null-safe access to the color coding's prototype
  private static Entity checkedPrototype(final Entity entity) {
    if (!(EntityOperations.equals(null, entity))) {
      return ((CardColorCodingImpl)DnqUtils.getPersistentClassInstance(entity, "CardColorCoding")).getPrototype(entity);
    }
    return null;
  }
}
