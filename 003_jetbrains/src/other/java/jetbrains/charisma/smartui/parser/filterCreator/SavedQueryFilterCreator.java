/*
 * Turns a saved query entity into a filter keyword whose issues are those returned by parsing and
 * running the saved query's own text. The Context keeps a stack of enclosing saved searches.
 * filter and matchesIssue push the query before evaluating it and pop it after, and they yield an
 * empty result or false when the query already encloses them. This stops a saved query that refers
 * to itself from recursing. Keywords are installed for every saved query and follow SavedQuery
 * events.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.SearchRequestNode;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.StaticTypedIterableDecorator;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SavedQueryFilterCreator extends BaseIssueFilterCreator<Entity> {
  public SavedQueryFilterCreator(Entity savedQuery, int matchingStart) {
    // The keyword name is the saved query's name with no fallback, and the description is the
    // saved-query field presentation.
    super(savedQuery, (String)PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, null), PredefinedField.SAVED_QUERY.getPresentation(), matchingStart);
  }

  /**
   * Also requires read access, checked through the WatchFolder persistent class on the same
   * entity.
   */
  public boolean matchesContext(Context context) {
    //protect from recursive filter (this watch folder is already active but querying it cause recursive query execution)
    return !context.isEncloseBySavedSearch(this.getFilterValue()) && ((WatchFolderImpl)(DnqUtils.<WatchFolderImpl>getPersistentClassInstance(this.getFilterValue(), "WatchFolder"))).isAccessible(OperationImpl.READ.get(), this.getFilterValue());
  }
  public boolean matches(Context.Activity activity, Iterable<Entity> projects, BaseField category) {
    // Compares the given projects with the saved query's associatedProjects through
    // containProjects; activity and category are ignored.
    return containProjects(projects, new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(this.getFilterValue(), "associatedProjects")));
  }
  public BaseField getFilterGroup(BaseField category) {
    return (category == null ? PredefinedField.SAVED_QUERY : category);
  }
  public Iterable<Entity> filter(final PredefinedField filterGroup, final Context context, final Entity me) {
    Entity savedQuery = this.getFilterValue();
    Iterable<Entity> issues;
    if (!(context.isEncloseBySavedSearch(savedQuery))) {
      // The push comes before parsing because running the text can reach this same saved query
      // again, and the check above then sees it as enclosing.
      context.pushEnclosingSavedSearch(savedQuery);
      // The query text is parsed afresh on each call, against the current context.
      SearchRequestNode node = Parser.parse(((SavedQueryImpl)(DnqUtils.<SavedQueryImpl>getPersistentClassInstance(savedQuery, "SavedQuery"))).getQuery(savedQuery), context);
      issues = node.getIssues(context, me);
      // Popping lets sibling parts of the outer query use this saved query again.
      context.popEnclosingSavedSearch(savedQuery);
    } else {
      // A nested reference to an enclosing saved query contributes no issues.
      issues = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
    }
    return issues;
  }
  public boolean matchesIssue(final Entity it, final PredefinedField filterGroup, final Context context, final Entity me) {
    Entity savedQuery = this.getFilterValue();
    boolean matches = false;
    if (!(context.isEncloseBySavedSearch(savedQuery))) {
      context.pushEnclosingSavedSearch(savedQuery);
      SearchRequestNode node = Parser.parse(((SavedQueryImpl)(DnqUtils.<SavedQueryImpl>getPersistentClassInstance(savedQuery, "SavedQuery"))).getQuery(savedQuery), context);
      // Same push, parse and pop as filter, but testing a single issue; a recursive reference
      // leaves matches false.
      matches = node.matchesIssue(it, context, me);
      context.popEnclosingSavedSearch(savedQuery);
    }
    return matches;
  }
  @Override
  public Entity getMatchingProject() {
    return AssociationSemantics.getToOne(this.getFilterValue(), "project");
  }
  public static void installKeyWords(KeyWordBundle keyWordBundle) {
    SpaceSeparatedInstaller<Entity> installer = new SpaceSeparatedInstaller<Entity>(keyWordBundle, "SAVED_QUERY", false) {
      @Override
      protected String getOption(Entity entity) {
        return (String)PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
      }
      @Override
      protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
        return new SavedQueryFilterCreator(entity, matchingStart);
      }
    };
    // Installs a keyword for each existing SavedQuery, keyed by its name, and then listens for
    // SavedQuery events.
    installer.install(new TreeKeepingEntityIterable(null, "SavedQuery", new QueryTree.GetAll()));
    EventsMultiplexer.getInstance().addListener("SavedQuery", installer);
  }
  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
    // Looks up by name under the "SAVED_QUERY" key; may return null when none is installed.
    return findKeyWord(keyWordBundle, SavedQueryFilterCreator.class, ((String)PrimitiveAssociationSemantics.get(value, "name", String.class, null)), "SAVED_QUERY", value);
  }
}
