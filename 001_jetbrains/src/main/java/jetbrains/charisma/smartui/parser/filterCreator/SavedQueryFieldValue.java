/*
 * Turns a saved search entity into a query value that the parser can offer and evaluate under the
 * SAVED_QUERY field or the context folder. matchesContext decides whether it may be suggested,
 * filter returns the saved search's issues, and matchesIssue re-parses its stored query text to
 * test one issue. Both evaluation paths push the search onto the context's enclosing-search stack
 * before running it and pop it afterwards. When the search is already enclosing, they skip
 * evaluation, so a search that refers back to itself yields nothing instead of recursing.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SavedQueryFieldValue extends BaseFieldValue<Entity> implements PredefinedFieldValue {
  public SavedQueryFieldValue(Entity savedQuery, int matchingStart) {
    // The display text is the entity's "name" property, or "<noname>" when it is unset, and the
    // label is the SAVED_QUERY presentation.
    super(savedQuery, PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, "<noname>"), PredefinedField.SAVED_QUERY.getPresentation(), matchingStart);
  }

  @Override
  public boolean matchesContext(Context context) {
    // Offered only when three things hold: the search is not one currently being evaluated, the
    // user can read it as an issue folder, and either a query is being parsed or the search is not
    // marked hidden.
    return !context.isEncloseBySavedSearch(getFieldValue()) && ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(getFieldValue(), "IssueFolder")).isFolderAccessible(OperationImpl.READ.get(), getFieldValue()) && (context.getCurrentActivity() == Context.Activity.PARSING_QUERY || !PrimitiveAssociationSemantics.get(getFieldValue(), "hidden", Boolean.class, null).booleanValue());
  }

  @Override
  public BaseField getAloneField() {
    return PredefinedField.SAVED_QUERY;
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity stage, Iterable<Entity> issueDetailProjects, PredefinedField predefinedField) {
    return nullSafeEqualsAlt(predefinedField, PredefinedField.SAVED_QUERY) || nullSafeEquals(predefinedField, PredefinedField.CONTEXT_FOLDER);
  }

  @Override
  public Iterable<Entity> filter(PredefinedField field, Context context, final Entity me) {
    if (nullSafeEqualsFilterAlt(field, PredefinedField.SAVED_QUERY) || nullSafeEqualsFilter(field, PredefinedField.CONTEXT_FOLDER)) {
      Entity savedQuery = getFieldValue();
      // Self-reference guard: if A's query mentions B and B's mentions A, evaluating A pushes A, B
      // is evaluated, and B's reference to A finds A enclosing and gets the empty Issue query.
      if (!context.isEncloseBySavedSearch(savedQuery)) {
        context.pushEnclosingSavedSearch(savedQuery);
        Iterable<Entity> issues = ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getIssues(null, context, false, savedQuery);
        context.popEnclosingSavedSearch(savedQuery);
        return issues;
      } else {
        return QueryOperations.empty("Issue");
      }
    } else {
      return null;
    }
  }

  @Override
  public Boolean matchesIssue(Entity it, PredefinedField field, Context context, final Entity me) {
    if (!nullSafeEqualsMatchAlt(field, PredefinedField.SAVED_QUERY) && !nullSafeEqualsMatch(field, PredefinedField.CONTEXT_FOLDER)) {
      return null;
    }
    boolean result = false;
    Entity savedQuery = getFieldValue();
    if (!context.isEncloseBySavedSearch(savedQuery)) {
      context.pushEnclosingSavedSearch(savedQuery);
      // The stored query text is parsed again on every call, with a null first argument, and the
      // parse tree decides the match; when the search is already enclosing, result stays false.
      ParseResult node = ((Parser) ServiceLocator.getBean("parser")).parse(null, ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery), context);
      result = node.matchesIssue(it, context, me);
      context.popEnclosingSavedSearch(savedQuery);
    }
    return result;
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keywordTrees, @NotNull Entity savedQuery) {
    return findKeyWord(keywordTrees, SavedQueryFieldValue.class, PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, "<noname>"), "SAVED_QUERY", savedQuery);
  }

  /**
   * Null-safe equality: with x null it is true only if y is null, otherwise x.equals(y); the five
   * helpers below are identical to it.
   */
  private static boolean nullSafeEquals(Object x, Object y) {
    return x != null ? x.equals(y) : x == y;
  }

  private static boolean nullSafeEqualsAlt(Object x, Object y) {
    return x != null ? x.equals(y) : x == y;
  }

  private static boolean nullSafeEqualsFilter(Object x, Object y) {
    return x != null ? x.equals(y) : x == y;
  }

  private static boolean nullSafeEqualsFilterAlt(Object x, Object y) {
    return x != null ? x.equals(y) : x == y;
  }

  private static boolean nullSafeEqualsMatch(Object x, Object y) {
    return x != null ? x.equals(y) : x == y;
  }

  private static boolean nullSafeEqualsMatchAlt(Object x, Object y) {
    return x != null ? x.equals(y) : x == y;
  }
}
