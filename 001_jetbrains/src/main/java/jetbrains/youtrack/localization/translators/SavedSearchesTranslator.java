/*
 * Rewrites the stored search texts of saved queries and agile boards into a target locale, then
 * deletes every sprint-based cumulative flow and burndown configuration. toLocale is the entry
 * point. When no Project entity exists, saved queries are changed only where their name or query
 * exactly equals a default saved search text. Otherwise each query is parsed under its owner as a
 * temporary principal, and field names, aliases and values in the syntax tree are swapped for the
 * target locale's words before the tree is rendered back. Supplied-field lookups read the list
 * given to setBaseSuppliedFields, and enum lookups read a static list filled at class load.
 */
package jetbrains.youtrack.localization.translators;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.customfields.complex.common.LocalizableBundleCustomFieldValue;
import jetbrains.charisma.customfields.complex.group.GroupFieldValue;
import jetbrains.charisma.customfields.complex.state.GroupStateFieldValue;
import jetbrains.charisma.customfields.complex.user.MyFieldValue;
import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.charisma.customfields.predefined.IssueTypeSuppliedField;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.LinkTypeField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PredefinedFieldAliasesHolder;
import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.LinkTypeFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.NamedDatePeriodFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldNode;
import jetbrains.charisma.smartui.parser.filterCreator.TagFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.UntaggedFieldValue;
import jetbrains.charisma.smartui.parser.filterCreator.ViewedFieldValue;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.PredefinedParser;
import jetbrains.charisma.smartui.parser.search.RenderingUtil;
import jetbrains.charisma.smartui.parser.search.SearchRequestParser;
import jetbrains.charisma.smartui.parser.search.ValueParser;
import jetbrains.charisma.smartui.parser.searchRequest.ParseError;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IRightCombinator;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.links.persistent.SuppliedIssueLink;
import jetbrains.youtrack.localization.main.LocalizationController;
import jetbrains.youtrack.localization.main.TranslatableEnum;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SavedSearchesTranslator implements ITranslator {
  /**
   * Gets a warning for each query that fails to parse, an info line with each rendered result, and
   * an error when a predefined field has no matching alias.
   */
  protected static Log log = LogFactory.getLog(SavedSearchesTranslator.class);

  public int getOrdinal() {
    return 0;
  }

  /**
   * The fromLocale argument is never read; source words are instead matched against the default
   * locale inside the helpers. Saved searches are handled first, then agile queries, and only then
   * are the chart configurations removed.
   */
  public void toLocale(Locale fromLocale, final Locale locale) {
    LocalizationController controller = (LocalizationController) ServiceLocator.getBean("localizationController");
    controller.setTranslationStatus("Processing saved searches.");
    // With no Project entity in the store, queries are not parsed at all; only exact matches
    // against the default saved search texts are replaced.
    if (QueryOperations.isEmpty(QueryOperations.queryGetAll("Project"))) {
      // no projects yet: saved searches are translated as plain text
      translateSavedQueriesAsText(locale);
    } else {
      // translate search queries
      tryFixSavedSearches(locale);
    }
    // translate agile queries
    for (Entity agile : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("Agile")))) {
      String query = (String) PrimitiveAssociationSemantics.get(agile, "query", String.class, null);
      // Null or empty queries skip translation but are still written back unchanged below.
      if (query != null && query.length() > 0) {
        // The board's creator becomes the temporary principal under which translateQuery parses
        // the query.
        query = this.translateQuery(query, locale, AssociationSemantics.<Entity>getToOne(agile, "creator"));
      }
      PrimitiveAssociationSemantics.set(agile, "query", query, String.class);
    }
    // remove existing cumulative flow entities
    for (Entity cumulativeFlowConfig : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("SprintBasedCumulativeFlowConfig")))) {
      // Removal happens on every call, whatever the target locale is.
      EntityOperations.remove(cumulativeFlowConfig);
    }
    // remove existing burndown entities
    for (Entity burdonwConfig : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("SprintBasedBurndownConfig")))) {
      EntityOperations.remove(burdonwConfig);
    }
  }

  /**
   * Both maps are keyed by the default texts, and lookups are exact and case-sensitive. A name or
   * query that is not a key keeps its current value, and a missing name is looked up as
   * IssueFolderImpl.getNullName().
   */
  private void translateSavedQueriesAsText(Locale locale) {
    final Map<String, String> namesMapping = DefaultSavedQueriesContainer.getDefaultSavedSearchesNamesMapping(locale);
    final Map<String, String> queriesMapping = DefaultSavedQueriesContainer.getDefaultSavedSearchesQueriesMapping(locale);
    Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("SavedQuery"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        String nameTranslation = MapSequence.fromMap(namesMapping).get(PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()));
        if (nameTranslation != null) {
          PrimitiveAssociationSemantics.set(it, "name", nameTranslation, String.class);
        }
        String queryTranslation = MapSequence.fromMap(queriesMapping).get(PrimitiveAssociationSemantics.get(it, "query", String.class, null));
        if (queryTranslation != null) {
          PrimitiveAssociationSemantics.set(it, "query", queryTranslation, String.class);
        }
      }
    });
  }

  /**
   * Each saved query is parsed as its owner, taken from SavedQueryImpl. The query field is
   * overwritten even when translateQuery hands back the original text after a parse error, and the
   * name is then translated through the default-name mapping.
   */
  private void tryFixSavedSearches(final Locale locale) {
    final Map<String, String> namesMapping = DefaultSavedQueriesContainer.getDefaultSavedSearchesNamesMapping(locale);
    for (final Entity savedSearch : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll("SavedQuery")))) {
      final String oldQuery = (String) PrimitiveAssociationSemantics.get(savedSearch, "query", String.class, null);
      LocalizationController controller = (LocalizationController) ServiceLocator.getBean("localizationController");
      // StringUtils.substring caps the status text at 40 characters and returns null for a null
      // query, so the status then reads "null...".
      controller.setTranslationStatus("Processing query: " + StringUtils.substring(oldQuery, 0, 40) + "...");
      final String newQuery = translateQuery(oldQuery, locale, ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedSearch, "SavedQuery")).getOwner(savedSearch));
      PrimitiveAssociationSemantics.set(savedSearch, "query", newQuery, String.class);
      /* Translate names of default saved searches */
      this.translateNameForDefaultSavedSearch(savedSearch, namesMapping);
    }
  }

  /**
   * The name lookup is exact and case-sensitive, and an unset name is looked up as
   * IssueFolderImpl.getNullName(). An entity whose name is not a default saved search name is left
   * untouched.
   */
  private void translateNameForDefaultSavedSearch(Entity query, Map<String, String> namesMapping) {
    /* Translate SavedQuery names for default saved searches */
    final String name = (String) PrimitiveAssociationSemantics.get(query, "name", String.class, IssueFolderImpl.getNullName());
    String translation = MapSequence.fromMap(namesMapping).get(name);
    if (translation != null) {
      PrimitiveAssociationSemantics.set(query, "name", translation, String.class);
    }
  }

  /**
   * Parses the query as the given user, then edits the syntax tree in place node by node and
   * prints it in the target locale. Any parse error stops the work, and the input text is returned
   * unchanged.
   */
  public String translateQuery(String query, Locale locale, Entity user) {
    // The holder lets the anonymous combiner below read the context created inside the try block.
    final Wrappers._T<Context> context = new Wrappers._T<Context>();
    ParseResult parseResult = null;
    Iterable<ParseError> parseErrors;
    try {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(user);
      context.value = new Context();
      final Parser parser = (Parser) ServiceLocator.getBean("parser");
      parseResult = parser.parse(null, query, context.value);
      // The finally block clears the temporary principal even when parsing throws, so the
      // principal never outlives this call.
      parseErrors = parseResult.getParseErrors(context.value, user);
    } finally {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
    }
    // Even one parse error aborts translation, because rendering a partly understood tree could
    // change what the query means.
    if (Sequence.fromIterable(parseErrors).isNotEmpty()) {
      final StringBuilder msg = new StringBuilder("Got problems translating query [" + query + "]");
      // Each error message is appended on its own tab-indented line. The builder is mutated in
      // place, so the fold's return value is not needed.
      Sequence.fromIterable(parseErrors).foldRight(msg, new IRightCombinator<ParseError, StringBuilder>() {
        public StringBuilder combine(ParseError it, StringBuilder sb) {
          return sb.append("\n\t").append(it.getMessage(context.value));
        }
      });
      if (log.isWarnEnabled()) {
        log.warn(msg);
      }
      return query;
    }
    // Every descendant is tested against the node types in turn, and only the first matching
    // branch runs for it.
    Iterable<ASTNode> nodes = parseResult.getAST().descendants();
    for (ASTNode node : Sequence.fromIterable(nodes)) {
      ASTNode currentNode = node;
      if (currentNode.hasType(SearchRequestParser.CATEGORIZED)) {
        ASTNode categorized = currentNode;
        // Only the first head child and the first field in it are examined; any other fields in
        // the head keep their original alias.
        SearchRequestParser.CategoryHeadASTNode head = (SearchRequestParser.CategoryHeadASTNode) Sequence.fromIterable(ASTNode.getChildren(categorized, "head")).first();
        BaseField field = Sequence.fromIterable(head.fields).first();
        if (field instanceof CategorizedCustomField) {
          this.fixSuppliedCustomFieldInSavedSearch(head, (CategorizedCustomField) field, locale);
        } else if (field instanceof PredefinedField) {
          this.fixPredefinedFieldInSavedSearch(head, (PredefinedField) field, locale);
        } else if (field instanceof LinkTypeField) {
          this.fixLinkTypeInSavedSearch(head, (LinkTypeField) field, locale);
        }
      } else if (currentNode.hasType(PredefinedParser.HAS_FIELD)) {
        PredefinedParser.HasFieldASTNode hasField = (PredefinedParser.HasFieldASTNode) currentNode;
        // Predefined fields used as values of a has-expression take the first target-locale alias
        // flagged isHas.
        Sequence.fromIterable(hasField.descendants(ValueParser.VALUE)).visitAll(new IVisitor<ValueParser.ValueASTNode>() {
          public void visit(ValueParser.ValueASTNode valueNode) {
            for (Object value : ListSequence.fromList(valueNode.treeValues)) {
              if (value instanceof PredefinedFieldNode) {
                translatePredefinedFieldAsValueNode(valueNode, (PredefinedField) (((PredefinedFieldNode) value).getField()), locale, new _FunctionTypes._return_P1_E0<Boolean, FieldAlias>() {
                  public Boolean invoke(FieldAlias alias) {
                    return alias.isHas();
                  }
                });
              }
            }
          }
        });
      } else if (currentNode.hasType(PredefinedParser.SORT_PAIR)) {
        PredefinedParser.SortPairASTNode sortPair = (PredefinedParser.SortPairASTNode) currentNode;
        // The same lookup as for has-expressions, except the alias must be flagged isSort.
        Sequence.fromIterable(sortPair.descendants(ValueParser.VALUE)).visitAll(new IVisitor<ValueParser.ValueASTNode>() {
          public void visit(ValueParser.ValueASTNode valueNode) {
            for (Object value : ListSequence.fromList(valueNode.treeValues)) {
              if (value instanceof PredefinedFieldNode) {
                translatePredefinedFieldAsValueNode(valueNode, (PredefinedField) (((PredefinedFieldNode) value).getField()), locale, new _FunctionTypes._return_P1_E0<Boolean, FieldAlias>() {
                  public Boolean invoke(FieldAlias alias) {
                    return alias.isSort();
                  }
                });
              }
            }
          }
        });
      } else if (currentNode.hasType(ValueParser.VALUE)) {
        ValueParser.ValueASTNode valueNode = (ValueParser.ValueASTNode) currentNode;
        // Each tree value picks a translation by its runtime class. All of them write the same
        // identifier, so when several values in one node yield a translation, the last one wins.
        for (Object value : ListSequence.fromList(valueNode.treeValues)) {
          String translation = null;
          if (value instanceof LocalizableBundleCustomFieldValue) {
            // The value's entity name is compared case-insensitively with the default-locale
            // presentation of the priority, state and type enums.
            String identifier = (String) PrimitiveAssociationSemantics.get((Entity) (((BaseFieldValue) value).getFieldValue()), "name", String.class, null);
            translation = tryFindTranslationForEnumOrState(identifier, locale);
          } else if (value instanceof MyFieldValue) {
            translation = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.single_user_field_type.me", locale);
          } else if (value instanceof CustomFieldNode) {
            // Only custom fields whose prototype name equals a supplied field's default-locale
            // name get a translated name.
            String fieldName = (String) PrimitiveAssociationSemantics.get(((CustomFieldNode) value).getField().getCustomFieldPrototype(), "name", String.class, null);
            BaseSuppliedField suppliedField = getSuppliedFieldByName(fieldName);
            if (suppliedField != null) {
              translation = suppliedField.getFieldName(locale);
            }
          } else if (value instanceof GroupFieldValue) {
            Entity group = (Entity) (((GroupFieldValue) value).getFieldValue());
            // The all-users flag is checked first. Otherwise the group name, which defaults to the
            // all-users name when unset, is compared with the new-users and reporters names in the
            // localizer's current locale.
            if ((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null)) {
              translation = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.group.all_users_name", locale);
            } else if (((String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())).equals(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("youtrack.group.new_users_name"))) {
              translation = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.group.new_users_name", locale);
            } else if (((String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())).equals(((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("youtrack.group.reporters_name"))) {
              translation = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("youtrack.group.reporters_name", locale);
            }
          } else if (value instanceof ViewedFieldValue) {
            translation = ((ViewedFieldValue) value).getNameInLocale(locale);
          } else if (value instanceof EmptyCustomFieldValue) {
            // The identifier text itself decides which supplied field's empty-value text applies.
            translation = translateEmptyCustomFieldValue(valueNode.identifier, locale);
          } else if (value instanceof GroupStateFieldValue) {
            GroupStateFieldValue groupStateFieldValue = (GroupStateFieldValue) value;
            // The resolved or unresolved word is chosen from the value's own flag, not from the
            // identifier text.
            translation = (groupStateFieldValue.isUnresolved()) ? GroupStateFieldValue.getUnresolvedInLocale(locale) : GroupStateFieldValue.getResolvedInLocale(locale);
          } else if (value instanceof NamedDatePeriodFieldValue) {
            NamedDatePeriodFieldValue period = (NamedDatePeriodFieldValue) value;
            translation = period.getFieldValue().getNameInLocale(locale);
          } else if (value instanceof LinkTypeFieldNode) {
            LinkTypeFieldNode linkField = (LinkTypeFieldNode) value;
            translation = translateIssueLinkType((LinkTypeField) linkField.getField(), locale);
          } else if (value instanceof UntaggedFieldValue) {
            // An identifier equal to the current no-tag message keeps the no-tag meaning, and any
            // other untagged spelling becomes the untagged message.
            if (((Localizer) (ServiceLocator.getBean("localizer"))).localizedMsg("jetbrains.yoturack.keyword_installer.tags.no_tag").equals(valueNode.identifier)) {
              translation = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("jetbrains.yoturack.keyword_installer.tags.no_tag", locale);
            } else {
              translation = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("jetbrains.yoturack.keyword_installer.tags.untagged", locale);
            }
          } else if (value instanceof TagFieldValue) {
            // Only the star tag is translated, matched without regard to case; other tag names are
            // user data and stay as they are.
            if (IssueTagImpl.getStar().equalsIgnoreCase(valueNode.identifier)) {
              translation = ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("Folders.Star", locale);
            }
          }
          // A null or empty translation leaves the identifier unchanged, so a value with no known
          // translation keeps its original text.
          if (translation != null && translation.length() > 0) {
            valueNode.identifier = translation;
          }
        }
      }
    }
    // The whole tree, with its edited aliases and identifiers, is printed for the target locale to
    // give the new query text.
    final String translationResult = RenderingUtil.print(parseResult.getAST(), locale);
    if (log.isInfoEnabled()) {
      log.info("new query " + translationResult);
    }
    return translationResult;
  }

  private void fixLinkTypeInSavedSearch(SearchRequestParser.CategoryHeadASTNode head, LinkTypeField link, Locale locale) {
    String translation = translateIssueLinkType(link, locale);
    // A link type that is not translatable yields null, and the head keeps its alias.
    if (translation != null && translation.length() > 0) {
      head.fieldAlias = translation;
    }
  }

  /**
   * Returns null for prototypes not marked translatable. Any direction other than INWARD counts as
   * outward. In the default locale the words come from the prototype's stored sourceToTarget or
   * targetToSource fields, and in any other locale from the SuppliedIssueLink messages found by
   * the prototype's name.
   */
  private String translateIssueLinkType(LinkTypeField link, Locale locale) {
    final Entity prototype = link.getLink().getPrototype();
    String translation = null;
    if (((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "IssueLinkPrototype")).isTranslatableLink(prototype)) {
      final boolean outward = link.getLink().getDirection() != LinkDirection.INWARD;
      if (LocalizationController.isDefaultLocale(locale)) {
        translation = (outward) ? (String) PrimitiveAssociationSemantics.get(prototype, "sourceToTarget", String.class, null) : (String) PrimitiveAssociationSemantics.get(prototype, "targetToSource", String.class, null);
      } else {
        SuppliedIssueLink linkPrototypeMessages = SuppliedIssueLink.getByName((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
        translation = (outward) ? linkPrototypeMessages.getSourceToTarget(locale) : linkPrototypeMessages.getTargetToSource(locale);
      }
    }
    return translation;
  }

  /**
   * The first target-locale alias flagged as a filter becomes the head alias. When no alias has
   * that flag, an error is logged and the head keeps its old alias.
   */
  private void fixPredefinedFieldInSavedSearch(SearchRequestParser.CategoryHeadASTNode head, PredefinedField field, Locale locale) {
    PredefinedFieldAliasesHolder holder = (PredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder");
    Iterable<FieldAlias> aliases = holder.getFieldAliasesInLocale(field, locale);
    for (FieldAlias alias : Sequence.fromIterable(aliases)) {
      if (alias.isFilter()) {
        head.fieldAlias = alias.getAlias();
        return;
      }
    }
    if (log.isErrorEnabled()) {
      log.error("Cannot find alias for predefined field '" + field.getPresentation() + "' with filter flag");
    }
  }

  /**
   * Same search as fixPredefinedFieldInSavedSearch, but the caller's predicate picks the alias
   * (isHas or isSort), and the alias is written to the value identifier instead of a category
   * head.
   */
  private void translatePredefinedFieldAsValueNode(ValueParser.ValueASTNode valueNode, PredefinedField field, Locale locale, _FunctionTypes._return_P1_E0<? extends Boolean, ? super FieldAlias> filter) {
    PredefinedFieldAliasesHolder holder = (PredefinedFieldAliasesHolder) ServiceLocator.getBean("predefinedFieldAliasesHolder");
    Iterable<FieldAlias> aliases = holder.getFieldAliasesInLocale(field, locale);
    for (FieldAlias alias : Sequence.fromIterable(aliases)) {
      if (filter.invoke(alias)) {
        valueNode.identifier = alias.getAlias();
        return;
      }
    }
    if (log.isErrorEnabled()) {
      log.error("Not found transaltion for predefined field for 'sort by' or 'has' expression." + field.getPresentation());
    }
  }

  private void fixSuppliedCustomFieldInSavedSearch(SearchRequestParser.CategoryHeadASTNode head, CategorizedCustomField categorizedField, Locale locale) {
    final Entity prototype = categorizedField.getCustomFieldPrototype();
    final BaseSuppliedField suppliedField = getSuppliedFieldByName((String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
    // The name match alone is not enough: the supplied field must also use this very prototype
    // entity, so a user field that merely shares a supplied field's name is left alone.
    if (suppliedField != null && EntityOperations.equals(suppliedField.getPrototype(), prototype)) {
      String newName = suppliedField.getFieldName(locale);
      String newAliases = suppliedField.getAliases(locale);
      if (newAliases != null && newAliases.length() > 0) {
        // The first comma-separated alias wins over the field name; for aliases "a,b" the head
        // becomes "a". No trimming is done, so any spaces in that first piece stay.
        head.fieldAlias = newAliases.split(",")[0];
      } else {
        head.fieldAlias = newName;
      }
    }

  }

  /**
   * Filled once at class load with priorities, then states, then types. findFirst returns the
   * earliest match, so a priority would win over a state with the same default presentation.
   */
  private static List<TranslatableEnum> translatableStatesIds = new ArrayList<TranslatableEnum>();

  static {
    SavedSearchesTranslator.translatableStatesIds.addAll(Arrays.asList(IssuePrioritySuppliedField.Priorities.values()));
    SavedSearchesTranslator.translatableStatesIds.addAll(Arrays.asList(IssueStateSuppliedField.States.values()));
    SavedSearchesTranslator.translatableStatesIds.addAll(Arrays.asList(IssueTypeSuppliedField.Types.values()));
  }

  /**
   * The comparison is case-insensitive against the default-locale presentation. A null or unknown
   * value matches nothing, and the method returns null.
   */
  private String tryFindTranslationForEnumOrState(final String enumValue, final Locale locale) {
    TranslatableEnum translatableEnum = Sequence.fromIterable(SavedSearchesTranslator.translatableStatesIds).findFirst(new IWhereFilter<TranslatableEnum>() {
      public boolean accept(TranslatableEnum it) {
        return it.presentation(LocaleUtil.DEFAULT_LOCALE).equalsIgnoreCase(enumValue);
      }
    });
    if (translatableEnum != null) {
      return translatableEnum.presentation(locale);
    }
    return null;
  }

  private String translateEmptyCustomFieldValue(String value, Locale locale) {
    // Supplied fields are checked in list order, and the first whose default empty-value text
    // equals the value, ignoring case, supplies the localized text.
    for (final BaseSuppliedField suppliedField : ListSequence.fromList(getBaseSuppliedFields())) {
      if (value.equalsIgnoreCase(suppliedField.getEmptyFieldText())) {
        return suppliedField.getEmptyFieldTextInLocale(locale);
      }
    }
    return null;
  }

  /**
   * The match is exact and case-sensitive against each supplied field's default-locale name.
   * Callers treat a null result as meaning no supplied field has that name.
   */
  private BaseSuppliedField getSuppliedFieldByName(final String fieldName) {
    return ListSequence.fromList(getBaseSuppliedFields()).where(new IWhereFilter<BaseSuppliedField>() {
      public boolean accept(BaseSuppliedField it) {
        return it.getFieldName(LocaleUtil.DEFAULT_LOCALE).equals(fieldName);
      }
    }).first();
  }

  /**
   * Set from outside through setBaseSuppliedFields and read by every supplied-field lookup; it
   * must be set before any query is translated.
   */
  private List<BaseSuppliedField> myBaseSuppliedFields;

  private List<BaseSuppliedField> getBaseSuppliedFields() {
    return myBaseSuppliedFields;
  }

  public void setBaseSuppliedFields(List<BaseSuppliedField> value) {
    myBaseSuppliedFields = value;
  }
}
