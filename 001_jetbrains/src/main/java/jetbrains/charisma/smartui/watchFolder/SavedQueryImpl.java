/*
 * Implements the persistent class for "SavedQuery" entities. A saved query holds a name, query
 * text, date and hidden flag, and belongs to a search request that leads to its owner. run
 * registers this instance under the entity type, and every static constructor and findOrCreate
 * later looks that instance up, so registration must happen first. The hidden flag divides
 * explicit saved searches from hidden ones made by findHidden. Lookups, listings, URLs and the
 * required-field check all branch on that flag. getIssues parses the stored text into a request
 * and runs it for a user.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

import webr.framework.url.UrlUtil;

public class SavedQueryImpl extends WatchFolderImpl {

  /**
   * Entity type name, used both as the registration key and as the type in every query here.
   */
  private static String __ENTITY_TYPE__ = "SavedQuery";
  public static final String ID_PREFIX = "$s$";


  /**
   * Registers this object as the persistent-class instance for "SavedQuery". The static
   * constructor and findOrCreate methods fetch it by that type name.
   */
  public void run() {
    DnqUtils.<jetbrains.charisma.smartui.watchFolder.SavedQueryImpl>setPersistentClassInstance(SavedQueryImpl.__ENTITY_TYPE__, this);
  }


  /**
   * Sets the name through the superclass, then the query and the current time through setQuery.
   * This variant links no search request and leaves hidden unset.
   */
  protected Entity _constructor(String name, String query, String entityType) {
    Entity e = super._constructor(name, entityType);
    setQuery(query, System.currentTimeMillis(), e);
    return e;
  }

  /**
   * Adds the new entity to the search request's "savedQueries" aggregation, whose back link is
   * "searchRequest", so getOwner can reach the owner. The hidden flag is left unset.
   */
  protected Entity _constructor(String name, String query, Entity searchRequest, String entityType) {
    Entity e = super._constructor(entityType);
    PrimitiveAssociationSemantics.set(e, "name", name, String.class);
    PrimitiveAssociationSemantics.set(e, "query", query, String.class);
    PrimitiveAssociationSemantics.set(e, "date", System.currentTimeMillis());
    AggregationAssociationSemantics.setManyToOne(searchRequest, "savedQueries", "searchRequest", e);
    return e;
  }

  /**
   * Same as the search-request variant, but also stores the hidden flag.
   */
  protected Entity _constructor(String name, String query, Entity searchRequest, boolean hidden, String entityType) {
    Entity e = super._constructor(entityType);
    PrimitiveAssociationSemantics.set(e, "name", name, String.class);
    PrimitiveAssociationSemantics.set(e, "query", query, String.class);
    PrimitiveAssociationSemantics.set(e, "date", System.currentTimeMillis());
    AggregationAssociationSemantics.setManyToOne(searchRequest, "savedQueries", "searchRequest", e);
    PrimitiveAssociationSemantics.set(e, "hidden", hidden, Boolean.class);
    return e;
  }

  /**
   * Only "query" can be required, and only on a saved query whose hidden flag is false.
   */
  public boolean isPropertyRequired(final String name, final Entity e) {
    if (name.equals("query")) {
      return !((Boolean) PrimitiveAssociationSemantics.get(e, "hidden", Boolean.class, null));
    }
    return false;
  }


  /**
   * Returns the SAVED_QUERY field presentation for every entity, so all saved queries share one
   * display name.
   */
  public String getDisplayName(final Entity e) {
    super.getDisplayName(e);
    return PredefinedField.SAVED_QUERY.getPresentation();
  }

  /**
   * Writes the query together with its date, so the date marks when the query text was last set.
   */
  public void setQuery(final String query, final Long date, final Entity e) {
    PrimitiveAssociationSemantics.set(e, "query", query, String.class);
    PrimitiveAssociationSemantics.set(e, "date", date);
  }


  /**
   * The owner is reached in two hops: saved query to its search request, then search request to
   * "owner".
   */
  public Entity getOwner(final Entity e) {
    return (Entity) AssociationSemantics.getToOne(AssociationSemantics.getToOne(e, "searchRequest"), "owner");
  }


  /**
   * Returns an empty string when the current resident owns the query. For another owner, a null
   * query gives the "owned by {0}" message with the owner's fullName. A non-null query such as
   * "#Unresolved" gives "{0} owned by {1}" with the query and fullName.
   */
  public String getTitle(final Entity e) {
    if (this.getQuery(e) == null) {
      if (!(EntityOperations.equals(getOwner(e), CurrentUserResidence.getResident()))) {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuery._owned_by_{0}", (String) PrimitiveAssociationSemantics.get(this.getOwner(e), "fullName", String.class, null));
      }
    } else if (!(EntityOperations.equals(getOwner(e), CurrentUserResidence.getResident()))) {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuery.{0}_owned_by_{1}", this.getQuery(e), (String) PrimitiveAssociationSemantics.get(this.getOwner(e), "fullName", String.class, null));
    }
    return "";
  }


  /**
   * Uses the entity's name, falling back to IssueFolderImpl.getNullName() when no name is stored.
   * The currUser argument does not affect the text.
   */
  public String getNotificationTitle(final Entity currUser, final Entity e) {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("SavedQuery._{0}_saved_search", (String) PrimitiveAssociationSemantics.get(e, "name", String.class, IssueFolderImpl.getNullName()));
  }


  /**
   * Parses the stored query text with the "parser" bean. It reuses the caller's context, or a
   * fresh one when none is given, for both parsing and building. The request is bound to the user;
   * security filtering applies only when a user is given, and sorting only when order is true.
   */
  public Iterable<Entity> getIssues(final Entity user, Context context, final boolean order, Entity e) {
    if (context == null) {
      context = new Context();
    }
    RequestBuilder builder = new RequestBuilder(((Parser) ServiceLocator.getBean("parser")).parse(null, (((SavedQueryImpl) DnqUtils.getPersistentClassInstance(e, "SavedQuery"))).getQuery(e), context), context).me(user);
    if (!(EntityOperations.equals(user, null))) {
      builder.secure();
    }
    if (order) {
      builder.sort();
    }
    return builder.issues();
  }


  public String getQuery(final Entity e) {
    return (String) PrimitiveAssociationSemantics.get(e, "query", String.class, null);
  }


  /**
   * Explicit means not hidden; this is the inverse of the hidden flag.
   */
  public boolean isExplicit(final Entity e) {
    return !(((Boolean) PrimitiveAssociationSemantics.get(e, "hidden", Boolean.class, null)));
  }

  /**
   * A visible saved query links to the "Search" template with its folder id, page and query. A
   * hidden one links to the "Issues" template with only the page and query, carrying no id.
   */
  public String getUrlUnsafe(final String query, final Integer pageNumber, final Entity e) {
    return !((Boolean) PrimitiveAssociationSemantics.get(e, "hidden", Boolean.class, null)) ? UrlUtil.getHtmlTemplateUri("Search", "id", new QueryParameter("id", SpecialFolders.getFolderId(e), ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("p", pageNumber, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", query, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")))) : UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("p", pageNumber, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))), new QueryParameter("q", query, ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
  }

  /**
   * Creates a saved query with just a name and query text, tied to no search request. This needs
   * run to have registered the instance.
   */
  public static Entity constructor(String name, String query) {
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, SavedQueryImpl.__ENTITY_TYPE__))._constructor(name, query, SavedQueryImpl.__ENTITY_TYPE__);
  }

  private static Entity constructor(String name, String query, Entity searchRequest) {
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, SavedQueryImpl.__ENTITY_TYPE__))._constructor(name, query, searchRequest, SavedQueryImpl.__ENTITY_TYPE__);
  }

  private static Entity constructor(String name, String query, Entity searchRequest, boolean hidden) {
    return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(null, SavedQueryImpl.__ENTITY_TYPE__))._constructor(name, query, searchRequest, hidden, SavedQueryImpl.__ENTITY_TYPE__);
  }

  /**
   * First looks in the given search request for a non-hidden saved query with exactly this text.
   * If there is none, it searches every SavedQuery with that text, hidden ones included. It then
   * takes the first that WatchFolderImpl.whereSharedIsVisible keeps for the user.
   */
  public static Entity findSavedQueryForUser(Entity searchRequest, Entity user, String query) {
    Entity ownQuery = QueryOperations.getFirst(QueryOperations.query(((Iterable<Entity>) AssociationSemantics.getToMany(searchRequest, "savedQueries")), "SavedQuery", new And(new PropertyEqual("query", query), new UnaryNot(new PropertyEqual("hidden", true)))));

    if (!(EntityOperations.equals(ownQuery, null))) {
      return ownQuery;
    }

    Iterable<Entity> savedQueries = QueryOperations.query(null, "SavedQuery", new PropertyEqual("query", query));
    return QueryOperations.getFirst(WatchFolderImpl.whereSharedIsVisible(user, savedQueries));
  }

  /**
   * Match requires both name and query to be equal, limited to non-hidden entries of this search
   * request.
   */
  public static Entity findSavedQuery(Entity searchRequest, String name, String query) {
    return QueryOperations.getFirst(QueryOperations.query(((Iterable<Entity>) AssociationSemantics.getToMany(searchRequest, "savedQueries")), "SavedQuery", new And(new And(new PropertyEqual("name", name), new PropertyEqual("query", query)), new UnaryNot(new PropertyEqual("hidden", true)))));
  }

  /**
   * Passes the user's own saved queries and all others to WatchFolderImpl.getOrdered, which
   * combines them into the result.
   */
  public static Iterable<Entity> getSavedQueries(Entity user) {
    return WatchFolderImpl.getOrdered(user, SavedQueryImpl.getOwn(user), SavedQueryImpl.getNotOwn(user));
  }

  /**
   * Own means the non-hidden saved queries in the user's search request.
   */
  public static Iterable<Entity> getOwn(Entity user) {
    return QueryOperations.query(((Iterable<Entity>) AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(user), "savedQueries")), "SavedQuery", new UnaryNot(new PropertyEqual("hidden", true)));
  }

  /**
   * Everything of type SavedQuery minus getOwn, then narrowed to non-hidden, so other users' saved
   * queries are included.
   */
  private static Iterable<Entity> getNotOwn(Entity user) {
    return QueryOperations.query(QueryOperations.exclude(QueryOperations.queryGetAll("SavedQuery"), SavedQueryImpl.getOwn(user)), "SavedQuery", new UnaryNot(new PropertyEqual("hidden", true)));
  }

  public static Iterable<Entity> whereQueryIs(Iterable<Entity> savedQueries, String query) {
    return QueryOperations.query(savedQueries, "SavedQuery", new PropertyEqual("query", query));
  }

  /**
   * A null query becomes "", and any query is trimmed before matching. With create set and
   * CREATE_WATCH_FOLDER granted, it finds or makes a hidden query in the current resident's search
   * request. Otherwise it only searches by query, search request and hidden = true, and may find
   * nothing.
   */
  public static Entity findHidden(String query, boolean create) {
    Entity result = null;
    query = query == null ? "" : query.trim();

    Entity searchRequest = SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident());

    if (create && (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User"))).hasPermission(Permission.CREATE_WATCH_FOLDER, CurrentUserResidence.getResident())) {
      // Matching uses query, search request and hidden, not name. The "q_" plus current-millis
      // name therefore only labels a newly created entity and does not stop an existing match from
      // being reused.
      result = SavedQueryImpl.findOrCreate("q_" + System.currentTimeMillis(), query, searchRequest, true, new String[]{"query", "searchRequest", "hidden"});
      // Marks the found or created result hidden in both branches of findOrCreate.
      PrimitiveAssociationSemantics.set(result, "hidden", true, Boolean.class);
    } else {
      result = QueryOperations.getFirst(QueryOperations.query(null, "SavedQuery", new And(new And(new PropertyEqual("query", query), new LinkEqual("searchRequest", searchRequest)), new PropertyEqual("hidden", true))));
    }

    return result;
  }

  /**
   * Resolves the id through WatchFolderImpl.fromId, then narrows the result to the "SavedQuery"
   * type with DnqUtils.as.
   */
  public static Entity findById(String id) {
    return DnqUtils.<Entity, Entity>as(((Entity) WatchFolderImpl.fromId("SavedQuery", id)), "SavedQuery");
  }

  /**
   * Matching is on name and search request only, so the query text is not a match key here.
   */
  public static Entity findOrCreate(String name, String query, Entity searchRequest) {
    return SavedQueryImpl.findOrCreate(name, query, searchRequest, new String[]{"name", "searchRequest"});
  }


  /**
   * Builds a creator that extends the base creator for the type. The date is captured once, so a
   * lookup on "date" and the date written on creation use the same value. query() narrows the
   * parent's results by each field whose name is in queriedParams. Fields outside that set are not
   * matched, but created() still writes all of them.
   */
  protected static QueryingEntityCreator getEntityCreator(final String entityType, final String name, final String query, final Entity searchRequest, final Set<String> queriedParams) {
    final QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final String $name = name;
    final String $query = query;
    final Long $date = System.currentTimeMillis();
    final Entity $searchRequest = searchRequest;
    return new QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("name", $name));
        }
        if (queriedParams.contains("query")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("query", $query));
        }
        if (queriedParams.contains("date")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("date", $date));
        }
        if (queriedParams.contains("searchRequest")) {
          result = QueryOperations.query(result, "SavedQuery", new LinkEqual("searchRequest", $searchRequest));
        }

        return result;
      }

      @Override
      public void created(@NotNull final Entity created) {
        // Rejects a null entity with IllegalArgumentException even though the parameter is
        // declared @NotNull.
        if (created == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/charisma/smartui/watchFolder/SavedQueryImpl$1", "created"));
        }
        // Lets the parent creator set up the entity before the saved-query fields are written.
        parent.created(created);
        PrimitiveAssociationSemantics.set(created, "name", $name, String.class);
        PrimitiveAssociationSemantics.set(created, "query", $query, String.class);
        PrimitiveAssociationSemantics.set(created, "date", $date);
        // Links the new entity into the search request's "savedQueries" aggregation. This is the
        // link that query() checks when "searchRequest" is a key.
        AggregationAssociationSemantics.setManyToOne($searchRequest, "savedQueries", "searchRequest", created);
      }
    };
  }

  /**
   * Turns the key names into a set and runs the creator's find-or-create.
   */
  public static Entity findOrCreate(String name, String query, Entity searchRequest, String[] queriedParams) {
    return SavedQueryImpl.getEntityCreator(SavedQueryImpl.__ENTITY_TYPE__, name, query, searchRequest, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }


  /**
   * Same as the other creator, with the hidden flag added both as a possible match key and as a
   * field written on creation.
   */
  protected static QueryingEntityCreator getEntityCreator(final String entityType, final String name, final String query, final Entity searchRequest, final boolean hidden, final Set<String> queriedParams) {
    final QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final String $name = name;
    final String $query = query;
    final Long $date = System.currentTimeMillis();
    final Entity $searchRequest = searchRequest;
    final boolean $hidden = hidden;
    return new QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("name", $name));
        }
        if (queriedParams.contains("query")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("query", $query));
        }
        if (queriedParams.contains("date")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("date", $date));
        }
        if (queriedParams.contains("searchRequest")) {
          result = QueryOperations.query(result, "SavedQuery", new LinkEqual("searchRequest", $searchRequest));
        }
        if (queriedParams.contains("hidden")) {
          result = QueryOperations.query(result, "SavedQuery", new PropertyEqual("hidden", $hidden));
        }

        return result;
      }

      @Override
      public void created(@NotNull final Entity created) {
        if (created == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "entity", "jetbrains/charisma/smartui/watchFolder/SavedQueryImpl$2", "created"));
        }
        parent.created(created);
        PrimitiveAssociationSemantics.set(created, "name", $name, String.class);
        PrimitiveAssociationSemantics.set(created, "query", $query, String.class);
        PrimitiveAssociationSemantics.set(created, "date", $date);
        AggregationAssociationSemantics.setManyToOne($searchRequest, "savedQueries", "searchRequest", created);
        PrimitiveAssociationSemantics.set(created, "hidden", $hidden, Boolean.class);
      }
    };
  }

  /**
   * The hidden-aware entry point; findHidden uses it with query, searchRequest and hidden as keys.
   */
  public static Entity findOrCreate(String name, String query, Entity searchRequest, boolean hidden, String[] queriedParams) {
    return SavedQueryImpl.getEntityCreator(SavedQueryImpl.__ENTITY_TYPE__, name, query, searchRequest, hidden, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }
}
