/*
 * Filter value for one project, created once for its full name and once for its short name, so
 * each project gets two PROJECT keywords. It narrows issues to those linked to that project,
 * either by store query or by a per-issue check. As a command factory it moves selected issues
 * into the project. The keywords come from two installers that load all projects and then listen
 * to project events to keep the keywords current.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ProjectFilterCreator extends jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator<Entity> implements ICommandExecutorFactory {
  public ProjectFilterCreator(final Entity project, int matchingStart, boolean shortName) {
    // Full-name variant: name is the project name (or "<undefined>") and description "project".
    // Short-name variant: name is the shortName (null when unset) and description "project " plus
    // the full name, so short name "ABC" of project "Alpha" is described as "project Alpha".
    super(project, shortName ? (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null) : (String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>"), shortName ? "project " + (String) PrimitiveAssociationSemantics.get(project, "name", String.class, "<undefined>") : "project", matchingStart);
  }

  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField category, final Context ctx) {
    // Requires a plain command, UPDATE access to the selected issues, and permission for the
    // current user to create issues in the target project.
    return commandType == null && ctx.isSelectedIssuesAccessible(OperationImpl.UPDATE.get()) && ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.CREATE_ISSUE, this.getFilterValue(), CurrentUserResidence.getResident());
  }

  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField category, final Context ctx) {
    return new ICommandExecutor() {
      public String getDebugDescription() {
        return ProjectFilterCreator.this.getName();
      }

      public String getPresentation() {
        final String d = getDebugDescription();
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.append("Move to project <b>");
            builderContext.append(HtmlStringUtil.html(d));
            builderContext.append("</b>");
          }
        }, false);
      }

      public void execute(Entity it) {
        // Sets the aggregation from the project side, which adds the issue to the project's issues
        // and sets the issue's project, moving it out of its previous project.
        AggregationAssociationSemantics.setManyToOne(ProjectFilterCreator.this.getFilterValue(), "issues", "project", it);
      }

      public BaseField getCategory() {
        return null;
      }
    };
  }

  public boolean isUserDependant() {
    return false;
  }

  public BaseField getFilterGroup(@Nullable BaseField category) {
    return category == null ? PredefinedField.PROJECT : category;
  }

  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    // The filter group is ignored; only the project link counts.
    return new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("project", this.getFilterValue()));
  }

  public boolean matchesIssue(final Entity it, PredefinedField filterGroup, Context context, Entity me) {
    // Per-issue mirror of the query above, using the same project link.
    return EntityOperations.equals(AssociationSemantics.<Entity>getToOne(it, "project"), this.getFilterValue());
  }

  public Entity getMatchingProject() {
    return this.getFilterValue();
  }

  public static void installKeyWords(KeyWordBundle keyWordBundle) {
    // keywords for full project names
    OptionKeyInstaller<Entity> installer = new OptionKeyInstaller<Entity>(keyWordBundle, "PROJECT", false) {
      protected String getOption(Entity entity) {
        return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
      }

      protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
        return new ProjectFilterCreator(entity, matchingStart, false);
      }
    };
    // Existing projects are installed first; the listener registered next keeps keywords current
    // for later changes.
    installer.install(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll()));
    EventsMultiplexer.getInstance().addListener("Project", installer);

    // keywords for short project names
    installer = new OptionKeyInstaller<Entity>(keyWordBundle, "PROJECT", false) {
      protected String getOption(Entity entity) {
        // Projects without a short name give a null option here.
        return (String) PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null);
      }

      protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
        return new ProjectFilterCreator(entity, matchingStart, true);
      }
    };
    // A second pass over all projects, this time installing the short-name keywords.
    installer.install(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll()));
    EventsMultiplexer.getInstance().addListener("Project", installer);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
    // Looks up by the project's full name under PROJECT, passing the project itself as the value
    // to match.
    return findKeyWord(keyWordBundle, ProjectFilterCreator.class, (String) PrimitiveAssociationSemantics.get(value, "name", String.class, "<undefined>"), "PROJECT", value);
  }
}
