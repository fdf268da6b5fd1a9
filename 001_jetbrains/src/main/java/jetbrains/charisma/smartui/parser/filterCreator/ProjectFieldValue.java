/*
 * Represents a project as a matched field value that can be either its short name or its full
 * name. For the PROJECT and CONTEXT_FOLDER fields it filters issues by their project link, both as
 * a query and as a check on one issue. As a command it moves selected issues into the project. The
 * shortName flag records which name was matched, and the installers' removal predicates read it
 * back.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.commands.BaseCommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectFieldValue extends BaseFieldValue<Entity> implements ICommandExecutorFactory, PredefinedFieldValue {
  /**
   * True when the value was matched by the project's short name; it is set only in the
   * constructor.
   */
  private boolean shortName;

  public ProjectFieldValue(Entity project, int matchingStart, boolean shortName) {
    // Example: short name "ABC" on project "Alpha" passes "ABC" and "project Alpha"; the full-name
    // form passes "Alpha" and "project".
    super(project, shortName ? ((String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null)) : ((String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<noname>")), (shortName ? "project " + ((String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<noname>")) : "project"), matchingStart);
    this.shortName = shortName;
  }

  @Override
  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, @Nullable BaseField field, Context ctx) {
    // All three must hold: no predefined command type, UPDATE access to the selected issues, and
    // CREATE_ISSUE permission on this project for the current user. The permission check runs only
    // when the first two pass.
    return commandType == null &&
      ctx.isSelectedIssuesAccessible(Operation.UPDATE) &&
      ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, getFieldValue(), CurrentUserResidence.getResident());
  }

  @Override
  public Suggestion getSuggestion(Context context, String matching, int completionStart, int completionEnd) {
    Suggestion result = super.getSuggestion(context, matching, completionStart, completionEnd);
    // Replaces the inherited category with the PROJECT field's presentation.
    result.setCategoryName(PredefinedField.PROJECT.getPresentation());
    return result;
  }

  @Override
  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, @Nullable BaseField field, Context ctx) {
    return new BaseCommandExecutor() {
      @Override
      public String getDebugDescription() {
        return ProjectFieldValue.this.getName();
      }

      @Override
      public String getPresentation() {
        // The outer value's name is HTML-escaped before it goes inside the bold tag.
        final String d = getDebugDescription();
        String s = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("Move to project <b>");
            builderContext.append(HtmlStringUtil.html(d));
            builderContext.append("</b>");
            builderContext.appendNewLine();
          }
        }, false);
        return s;
      }

      @Override
      public void execute(Entity selected) {
        // Links the selected issue into this project's "issues" aggregation, using "project" as
        // the issue-side link.
        AggregationAssociationSemantics.setManyToOne(ProjectFieldValue.this.getFieldValue(), "issues", "project", selected);
      }
    };
  }

  @Override
  public BaseField getAloneField() {
    return PredefinedField.PROJECT;
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    // Only PROJECT and CONTEXT_FOLDER are accepted; filter and matchesIssue handle the same two
    // fields.
    return PredefinedField.PROJECT.equals(field) ||
      PredefinedField.CONTEXT_FOLDER.equals(field);
  }

  @Override
  public Iterable<Entity> filter(PredefinedField field, Context context, Entity me) {
    if (PredefinedField.PROJECT.equals(field) ||
      PredefinedField.CONTEXT_FOLDER.equals(field)) {
      // Queries the Issue entities whose project link equals this project.
      return QueryOperations.query(null, "Issue", new LinkEqual("project", getFieldValue()));
    }
    // For any other field the result is null, not an empty query.
    return null;
  }

  @Override
  public Boolean matchesIssue(Entity issue, PredefinedField field, Context context, Entity me) {
    if (PredefinedField.PROJECT.equals(field) ||
      PredefinedField.CONTEXT_FOLDER.equals(field)) {
      return (EntityOperations.equals(AssociationSemantics.getToOne(issue, "project"), getFieldValue()));
    }
    // Null, not false, for fields this value does not handle.
    return null;
  }

  @Override
  public Entity getMatchingProject() {
    return getFieldValue();
  }

  public boolean isShortName() {
    return shortName;
  }

  /**
   * Always the opposite of isShortName.
   */
  public boolean isFullName() {
    return !(shortName);
  }


  @Nullable
  public static IFieldValue findKeyWord(PrefixTrees keyWordBundle, @NotNull Entity value) {
    // The lookup uses the full name under the PROJECT key, the same text ProjectNameInstaller keys
    // by.
    return findKeyWord(keyWordBundle, ProjectFieldValue.class, ((String) PrimitiveAssociationSemantics.get(value, "name", String.class, "<noname>")), "PROJECT", value);
  }
}
