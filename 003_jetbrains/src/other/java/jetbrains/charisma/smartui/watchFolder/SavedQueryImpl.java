/*
 * Gives saved-search entities their behaviour: each stores query text, an optional fixed project,
 * a date and a conversion state, and belongs to a search request whose owner owns the query. Issue
 * lists, match tests and associated projects all come from reparsing the query with
 * IssueSearchRequest. Each read of the text goes through getQuery, which converts old-format text
 * the first time it is seen. Instance methods take the entity last and call one another through
 * the registered "SavedQuery" instance, while static helpers find one saved query or list a user's
 * own and shared ones.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.parser.searchRequest.IssueSearchRequest;
import jetbrains.charisma.smartui.parser.searchRequest.ParseResult;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SavedQueryImpl extends WatchFolderImpl {
  /**
   * These convertState values mark the query text as current; getQuery converts any entity whose
   * state is null or any other value.
   */
  public static byte CREATED_AS_NEW = (byte) 2;
  public static byte CONVERTED = (byte) 4;

  public void run() {
    DnqUtils.setPersistentClassInstance("SavedQuery", this);
  }

  /**
   * Writes the project, text and date, clears oldQuery and marks the text as new so getQuery will
   * not convert it. Associated projects are rebuilt last because they are derived from the project
   * and query just set.
   */
  public void setQuery(final Entity project, final String query, Long date, Entity entity) {
    DirectedAssociationSemantics.setToOne(entity, "project", project);
    PrimitiveAssociationSemantics.set(entity, "query", query, String.class);
    PrimitiveAssociationSemantics.set(entity, "oldQuery", null, String.class);
    PrimitiveAssociationSemantics.set(entity, "date", date);
    PrimitiveAssociationSemantics.set(entity, "convertState", CREATED_AS_NEW, Byte.class);
    ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).calculateAssociatedProjects(entity);
  }

  public void calculateAssociatedProjects(Entity entity) {
    // Starts from an empty link set, so projects dropped from the query or from the project field
    // do not stay linked.
    if (!(QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(entity, "associatedProjects"))))) {
      DirectedAssociationSemantics.clearToMany(entity, "associatedProjects");
    }

    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "project"), null))) {
      DirectedAssociationSemantics.createToMany(entity, "associatedProjects", AssociationSemantics.getToOne(entity, "project"));
    }

    // Adds each project the parsed query names; a query that names no project adds nothing beyond
    // the fixed project.
    Iterable<Entity> projects = (IssueSearchRequest.getInstance().parse(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).getQuery(entity), new Context()).getProjects());
    Sequence.fromIterable(projects).visitAll(new IVisitor<Entity>() {
      public void visit(Entity project) {
        DirectedAssociationSemantics.createToMany(entity, "associatedProjects", project);
      }
    });
  }

  public Entity getOwner(Entity entity) {
    // The owner is read through the search request that holds this saved query.
    return AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "searchRequest"), "owner");
  }

  /**
   * Builds the query text, then adds " in project <name>" when a project is fixed and " owned by
   * <full name>" when the owner is not the current user. For example, query "#Unresolved" fixed to
   * project Core and owned by the current user gives "#Unresolved in project Core". A null query
   * starts from an empty string, and a project without a name shows "<undefined>".
   */
  public String getTitle(Entity entity) {
    StringBuilder result = new StringBuilder((((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).getQuery(entity) == null ? "" : ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).getQuery(entity)));
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "project"), null))) {
      result.append(" in project ").append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "name", String.class, "<undefined>"));
    }

    if (!(EntityOperations.equals(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).getOwner(entity), CurrentUserResidence.getResident()))) {
      result.append(" owned by ").append((String) PrimitiveAssociationSemantics.get((((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).getOwner(entity)), "fullName", String.class, null));
    }

    return result.toString();
  }

  public String getNotificationTitle(Entity user, Entity entity) {
    // Quotes the stored name rather than the query: name Mine with project Core gives "Mine" saved
    // search in project Core.
    StringBuilder result = new StringBuilder("\"").append((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)).append("\" saved search");
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "project"), null))) {
      result.append(" in project ").append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "name", String.class, "<undefined>"));
    }

    return result.toString();
  }

  public String getCssClass(Entity entity) {
    return "arrow";
  }

  public boolean containsIssue(Entity issue, Entity me, Entity entity) {
    // Parses in a context set to the fixed project, which may be null, and asks the parsed request
    // whether the issue matches for user me.
    final Context context = new Context();
    context.setProject(AssociationSemantics.getToOne(entity, "project"));
    return IssueSearchRequest.getInstance().parse(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).getQuery(entity), context).matchesIssue(issue, context, me);
  }

  @Override
  public Iterable<Entity> getIssues(Entity user, Entity contextProject, Entity entity) {
    // Runs the query in its fixed project if it has one, else in the caller's context project.
    return IssueSearchRequest.getInstance().getIssues(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).getQuery(entity), (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "project"), null)) ? AssociationSemantics.getToOne(entity, "project") : contextProject), user, true, false);
  }

  public Iterable<Entity> getUnsecuredIssues(final Entity user, final Context context, Entity entity) {
    // Borrows the caller's context: its project is set to the fixed project for parsing and
    // fetching, then restored before returning.
    Entity oldProject = context.getProject();
    context.setProject(AssociationSemantics.getToOne(entity, "project"));
    ParseResult parseResult = IssueSearchRequest.getInstance().parse(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).getQuery(entity), context);
    Iterable<Entity> issues = parseResult.getIssues(context, user);
    context.setProject(oldProject);
    return issues;
  }

  public boolean matchesProject(Entity project, Entity entity) {
    Iterable<Entity> matchingProjects = IssueSearchRequest.getInstance().parse(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).getQuery(entity), new Context()).getProjects();
    // A query that names no projects matches every project; otherwise only the named ones match.
    return QueryOperations.isEmpty(matchingProjects) || QueryOperations.contains(matchingProjects, project);
  }

  public boolean matchesAnyProject(Entity entity) {
    Iterable<Entity> matchingProjects = IssueSearchRequest.getInstance().parse(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).getQuery(entity), new Context()).getProjects();
    // True only when the query names at least one project, the opposite of the empty case that
    // matchesProject treats as all projects.
    return !(QueryOperations.isEmpty(matchingProjects));
  }

  public String getQuery(Entity entity) {
    // Queries not yet converted are rebuilt from the old query text on first access
    Byte convertState = (Byte) PrimitiveAssociationSemantics.get(entity, "convertState", Byte.class, null);
    // Example: an entity with no convertState copies its query into oldQuery (unless oldQuery
    // already holds text), stores the converted text in query and becomes CONVERTED, so later
    // calls return the stored text directly. Keeping the first oldQuery means a repeated
    // conversion starts from the original text.
    if (convertState == null || (convertState.byteValue() != CREATED_AS_NEW && convertState.byteValue() != CONVERTED)) {
      if ((String) PrimitiveAssociationSemantics.get(entity, "oldQuery", String.class, null) == null) {
        PrimitiveAssociationSemantics.set(entity, "oldQuery", (String) PrimitiveAssociationSemantics.get(entity, "query", String.class, null), String.class);
      }

      PrimitiveAssociationSemantics.set(entity, "query", IssueSearchRequest.getInstance().convert((String) PrimitiveAssociationSemantics.get(entity, "oldQuery", String.class, null), AssociationSemantics.getToOne(entity, "project")).build(), String.class);
      PrimitiveAssociationSemantics.set(entity, "convertState", CONVERTED, Byte.class);
    }

    return (String) PrimitiveAssociationSemantics.get(entity, "query", String.class, null);
  }

  @Override
  public String getUrl(Entity currentContextProject, Entity entity) {
    // Same fallback as getIssues: the fixed project wins over the current context project.
    return super.getUrl((!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "project"), null)) ? AssociationSemantics.getToOne(entity, "project") : currentContextProject), entity);
  }

  public static Entity constructor(String name, final Entity project, String query, Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("SavedQuery");
    } else
    {
      entity = _entity;
    }
    // Base watch-folder fields are set first, then the query, project and current time;
    // convertState is written again as CREATED_AS_NEW after setQuery.
    WatchFolderImpl.constructor(name, entity);
    ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(entity, "SavedQuery")).setQuery(project, query, System.currentTimeMillis(), entity);
    PrimitiveAssociationSemantics.set(entity, "convertState", CREATED_AS_NEW, Byte.class);
    return entity;
  }

  public static Entity findSavedQueryForProject(Entity searchRequest, String name, String query, Entity project) {
    // Takes the first of the search request's saved queries whose name, query text and project
    // link all equal the given values.
    return QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("SavedQuery", AssociationSemantics.getToMany(searchRequest, "savedQueries")), "SavedQuery", new QueryTree.And(new QueryTree.And(new QueryTree.PropertyEqual("name", name), new QueryTree.PropertyEqual("query", query)), new QueryTree.LinkEqual("project", project))));
  }

  /**
   * Looks up a saved query with no fixed project by passing a null project to the per-project
   * lookup.
   */
  public static Entity findSavedQueryForAllProjects(Entity searchRequest, String name, String query) {
    QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("SavedQuery", AssociationSemantics.getToMany(searchRequest, "savedQueries")), "SavedQuery", new QueryTree.And(new QueryTree.And(new QueryTree.PropertyEqual("name", name), new QueryTree.PropertyEqual("query", query)), new QueryTree.LinkEqual("project", null))));
    return findSavedQueryForProject(searchRequest, name, query, null);
  }

  public static Iterable<Entity> getOwnSavedQueries(Entity user, final boolean filterByProject, final Entity project) {
    // Own queries are those of the user's search request; with filterByProject they are narrowed
    // by WatchFolderImpl.whereMatchesProject, then sorted by name.
    Iterable<Entity> own = new StaticTypedIterableDecorator("SavedQuery", AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(user), "savedQueries"));
    own = (filterByProject ? WatchFolderImpl.whereMatchesProject(project, own) : own);
    return SortOperations.sort("SavedQuery", "name", own, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    }), true);
  }

  public static Iterable<Entity> getSharedSavedQueries(Entity user, final boolean filterByProject, final Entity project) {
    // Shared candidates are all saved queries whose search request is not owned by the user. They
    // are narrowed to those visible to the user and, if asked, to the project, then sorted by
    // name.
    Iterable<Entity> shared = new TreeKeepingEntityIterable(null, "SavedQuery", new QueryTree.UnaryNot(new QueryTree.LinksEqualDecorator("searchRequest", new QueryTree.LinkEqual("owner", user), "SearchRequest")));
    shared = WatchFolderImpl.whereSharedIsVisible(user, shared);
    shared = (filterByProject ? WatchFolderImpl.whereMatchesProject(project, shared) : shared);
    return SortOperations.sort("SavedQuery", "name", shared, SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    }), true);
  }

  public static Iterable<Entity> getSavedQueries(Entity user) {
    return getSavedQueries(user, false, null);
  }

  public static Iterable<Entity> getSavedQueriesByProject(Entity user, Entity project) {
    return getSavedQueries(user, true, project);
  }

  private static Iterable<Entity> getSavedQueries(Entity user, boolean filterByProject, Entity project) {
    // Own queries come first, then shared ones. Each half is sorted on its own, so own Zeta and
    // shared Alpha give Zeta, Alpha.
    return QueryOperations.concat(getOwnSavedQueries(user, filterByProject, project), getSharedSavedQueries(user, filterByProject, project));
  }
}
