/*
 * Turns an issue tag into a filter keyword and an add or remove command. The filter side reads the
 * many-to-many link between tags and issues from both ends: filter takes the tag's issues, and
 * matchesIssue checks the issue's tags. The command side requires update access on the tag and
 * either adds the tag to issues or removes it. Removal is offered only when a selected issue
 * carries the tag. Keywords are installed for all tags and registered for IssueTag events.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.smartui.commands.ICommandExecutor;
import jetbrains.charisma.smartui.commands.ICommandExecutorFactory;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.PredefinedCommandType;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class TagFilterCreator extends BaseIssueFilterCreator<Entity> implements ICommandExecutorFactory {
  public TagFilterCreator(Entity tag, int matchingStart) {
    // The name is the tag's name with no fallback, and the description is the tag field
    // presentation.
    super(tag, (String)PrimitiveAssociationSemantics.get(tag, "name", String.class, null), PredefinedField.TAG.getPresentation(), matchingStart);
  }
  public boolean matchesContext(Context context) {
    // The tag is offered only with read access, checked through the WatchFolder persistent class
    // on the tag entity.
    return ((WatchFolderImpl)(DnqUtils.<WatchFolderImpl>getPersistentClassInstance(this.getFilterValue(), "WatchFolder"))).isAccessible(OperationImpl.READ.get(), this.getFilterValue());
  }
  public boolean matches(Context.Activity activity, Iterable<Entity> projects, BaseField category) {
    // Compares the given projects with the tag's associatedProjects through containProjects;
    // activity and category are ignored.
    return containProjects(projects, new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(this.getFilterValue(), "associatedProjects")));
  }
  public boolean canCreateExecutor(ICommandList commandList, PredefinedCommandType commandType, BaseField category, Context ctx) {
    // Update access on the tag is needed for any command type.
    if (!(((WatchFolderImpl)(DnqUtils.<WatchFolderImpl>getPersistentClassInstance(this.getFilterValue(), "WatchFolder"))).isAccessible(OperationImpl.UPDATE.get(), this.getFilterValue()))) {
      return false;
    }
    // Remove is offered only if at least one selected issue already has this tag; the loop stops
    // at the first such issue.
    if (commandType == PredefinedCommandType.remove) {
      for (Entity i : Sequence.fromIterable((ctx.getSelectedIssues()))) {
        if (QueryOperations.contains(new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(i, "tags")), this.getFilterValue())) {
          return true;
        }
      }
      return false;
    }
    // Any command type other than add, remove or null is refused; null and add both mean adding
    // the tag.
    if (commandType != PredefinedCommandType.add && commandType != null) {
      return false;
    }
    return true;
  }
  public ICommandExecutor create(ICommandList commandList, PredefinedCommandType commandType, BaseField category, final Context ctx) {
    return new ICommandExecutor() {
      public String getDebugDescription() {
        return TagFilterCreator.this.getName();
      }
      public String getPresentation() {
        final String d = getDebugDescription();
        return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            // The verb follows the command type: remove gives "Remove", while null or add gives
            // "Add".
            builderContext.append((commandType == PredefinedCommandType.remove ? "Remove" : "Add"));
            builderContext.append(" tag <b>");
            // The tag name is passed through HtmlStringUtil.html before going between the bold
            // tags.
            builderContext.append(HtmlStringUtil.html(d));
            builderContext.append("</b>");
          }
        }, false);
      }
      public void execute(final Entity it) {
        // Null counts as add, as in canCreateExecutor; any other type that reaches here removes
        // the tag.
        if (commandType == null || commandType == PredefinedCommandType.add) {
          // Links issue and tag through the issue's tags end and the tag's issues end of the same
          // association.
          UndirectedAssociationSemantics.createManyToMany(it, "tags", "issues", TagFilterCreator.this.getFilterValue());
        } else {
          UndirectedAssociationSemantics.removeManyToMany(it, "tags", "issues", TagFilterCreator.this.getFilterValue());
        }
      }
      public BaseField getCategory() {
        return null;
      }
    };
  }
  public BaseField getFilterGroup(BaseField category) {
    return (category == null ? PredefinedField.TAG : category);
  }
  public Iterable<Entity> filter(final PredefinedField filterGroup, final Context context, final Entity me) {
    // Uses the tag's issues end of the link directly instead of a query over all issues.
    return new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(this.getFilterValue(), "issues"));
  }
  public boolean matchesIssue(final Entity it, final PredefinedField filterGroup, final Context context, final Entity me) {
    // Per-issue test from the other end: the issue's tags must contain this tag.
    return Sequence.fromIterable((new StaticTypedIterableDecorator("IssueTag", AssociationSemantics.getToMany(it, "tags")))).contains(this.getFilterValue());
  }
  public static void installKeyWords(KeyWordBundle keyWordBundle) {
    // Keys each tag by its name and builds a fresh creator for each match.
    SpaceSeparatedInstaller<Entity> installer = new SpaceSeparatedInstaller<Entity>(keyWordBundle, "TAG", false) {
      @Override
      protected String getOption(Entity entity) {
        return (String)PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
      }
      @Override
      protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
        return new TagFilterCreator(entity, matchingStart);
      }
    };
    // Installs keywords for every existing IssueTag, then registers the installer for IssueTag
    // events.
    installer.install(new TreeKeepingEntityIterable(null, "IssueTag", new QueryTree.GetAll()));
    EventsMultiplexer.getInstance().addListener("IssueTag", installer);
  }
  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
    // Finds the keyword by tag name under the "TAG" key; may return null when nothing matches.
    return findKeyWord(keyWordBundle, TagFilterCreator.class, ((String)PrimitiveAssociationSemantics.get(value, "name", String.class, null)), "TAG", value);
  }
}
