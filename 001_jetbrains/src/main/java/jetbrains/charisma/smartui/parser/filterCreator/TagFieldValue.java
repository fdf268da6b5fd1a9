/*
 * Represents an issue tag as both a query term and a command target. As a query term under TAG or
 * the context folder, it selects the tag's issues in filter or checks that an issue's "tags"
 * association holds the tag in matchesIssue. As a command, it builds an executor that adds or
 * removes the tag on each target issue, gated by the context's permission to tag the selected
 * issues. matchesContext offers the tag only when the current user can read it as an issue folder.
 * The protected no-argument constructor lets TagFieldValueSelector set its name and start itself.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TagFieldValue extends BaseFieldValue<Entity> implements ICommandExecutorFactory, PredefinedFieldValue {
  protected TagFieldValue() {
  }

  public TagFieldValue(Entity tag, int matchingStart) {
    super(tag, PrimitiveAssociationSemantics.get(tag, "name", String.class, "<noname>"), PredefinedField.TAG.getPresentation(), matchingStart);
  }

  @Override
  public boolean matchesContext(Context context) {
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(getFieldValue(), "IssueFolder")).isFolderAccessible(OperationImpl.READ.get(), getFieldValue());
  }

  @Override
  public Suggestion getSuggestion(Context context, String matching, int completionStart, int completionEnd) {
    Suggestion result = super.getSuggestion(context, matching, completionStart, completionEnd);
    // Keeps the base suggestion but files it under the TAG presentation as its category.
    result.setCategoryName(PredefinedField.TAG.getPresentation());
    return result;
  }

  @Override
  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType type, @Nullable BaseField field, Context context) {
    // remove is allowed only when the context reports that the selected issues contain the tag and
    // tagging is permitted; add and a null type need only the permission; any other command type
    // is refused.
    if (type == PredefinedCommandType.remove) {
      if (context.selectedIssuesContainTag(getFieldValue())) {
        return context.canTagUntagSelectedIssues(getFieldValue());
      }
      return false;
    }
    if (type == PredefinedCommandType.add || type == null) {
      return context.canTagUntagSelectedIssues(getFieldValue());
    }
    return false;
  }

  @Override
  public ICommandExecutor create(ICommandList commandList, final PredefinedCommandType type, @Nullable BaseField field, Context context) {
    // The executor captures type and reaches the tag through TagFieldValue.this, so every call
    // acts on this value's tag.
    return new BaseCommandExecutor() {
      @Override
      public String getDebugDescription() {
        return TagFieldValue.this.getName();
      }

      @Override
      public String getPresentation() {
        // Builds one indented line such as Add tag <b>urgent</b>, passing the name through
        // HtmlStringUtil.html; only remove reads Remove, and every other type reads Add.
        final String d = getDebugDescription();
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          @Override
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append((type == PredefinedCommandType.remove ? "Remove" : "Add"));
            builderContext.append(" tag <b>");
            builderContext.append(HtmlStringUtil.html(d));
            builderContext.append("</b>");
            builderContext.appendNewLine();
          }
        }, false);
      }

      @Override
      public void execute(Entity targetIssue) {
        // A null type adds the tag, consistent with canCreateExecutor treating null like add;
        // every non-null type other than add, including remove, unlinks it.
        if (type != null && type != PredefinedCommandType.add) {
          UndirectedAssociationSemantics.removeManyToMany(targetIssue, "tags", "issues", TagFieldValue.this.getFieldValue());
        } else {
          UndirectedAssociationSemantics.createManyToMany(targetIssue, "tags", "issues", TagFieldValue.this.getFieldValue());
        }
      }
    };
  }

  @Override
  public BaseField getAloneField() {
    return PredefinedField.TAG;
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity stage, Iterable<Entity> issueDetailProjects, PredefinedField predefinedField) {
    return nullSafeEqualsAlt(predefinedField, PredefinedField.TAG) || nullSafeEquals(predefinedField, PredefinedField.CONTEXT_FOLDER);
  }

  @Override
  public Iterable<Entity> filter(PredefinedField field, Context context, final Entity me) {
    if (nullSafeEqualsFilter(field, PredefinedField.TAG) || nullSafeEqualsFilterAlt(field, PredefinedField.CONTEXT_FOLDER)) {
      final Entity tag = getFieldValue();
      // A tag that has already been deleted yields null instead of an issue query.
      if (EntityOperations.isRemoved(tag)) {
        return null;
      }
      return ((IssueTagImpl) DnqUtils.getPersistentClassInstance(tag, "IssueTag")).getIssues(null, context, false, tag);
    } else {
      return null;
    }
  }

  @Override
  public Boolean matchesIssue(Entity it, PredefinedField field, Context context, final Entity me) {
    if (nullSafeEqualsMatchAlt(field, PredefinedField.TAG) || nullSafeEqualsMatch(field, PredefinedField.CONTEXT_FOLDER)) {
      final Entity tag = getFieldValue();
      // True when the issue's "tags" collection holds this tag, found by scanning that collection.
      return Sequence.fromIterable(AssociationSemantics.getToMany(it, "tags")).contains(tag);
    } else {
      return null;
    }
  }

  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keywordTrees, @NotNull Entity tag) {
    return findKeyWord(keywordTrees, TagFieldValue.class, PrimitiveAssociationSemantics.get(tag, "name", String.class, "<noname>"), "TAG", tag);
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
