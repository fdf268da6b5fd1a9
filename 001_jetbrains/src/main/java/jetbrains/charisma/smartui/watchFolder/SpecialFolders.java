/*
 * Static helpers over issue folders, where a folder is a project, an issue tag or a saved search.
 * Ids and titles are read from the properties of the folder. URLs come either from the
 * IssueFolderImpl logic of the folder or from the Issues page with a query, and several helpers
 * build search text with QueryBuilder.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.url.UrlUtil;

/**
 * Ids, names, titles and URLs of issue folders (projects, tags, saved searches); a null folder is
 * "Everything".
 */
public class SpecialFolders {
  private SpecialFolders() {
  }

  /**
   * A project is named by its short name, a tag or saved search by "name-localId" (see
   * WatchFolderImpl.fromId).
   */
  public static String getFolderId(Entity folder) {
    if (EntityOperations.equals(folder, null)) {
      return null;
    }
    if (DnqUtils._instanceOf(folder, "Project")) {
      return (String) PrimitiveAssociationSemantics.get(folder, "shortName", String.class, null);
    }
    // A tag named bug with local id 12 gives bug-12; a folder without a name uses
    // IssueFolderImpl.getNullName() in its place.
    return PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName()) + "-" + folder.getId().getLocalId();
  }

  /**
   * The id IssueFolderImpl.findById reads: "$t$-" before a tag's id, "$s$-" before a saved search's.
   */
  public static String getFqFolderId(Entity folder) {
    if (EntityOperations.equals(folder, null)) {
      return null;
    }
    if (DnqUtils._instanceOf(folder, "IssueTag")) {
      // The tag id bug-12 becomes $t$-bug-12, while a project keeps its plain short name.
      return "$t$-" + getFolderId(folder);
    }
    if (DnqUtils._instanceOf(folder, "SavedQuery")) {
      return "$s$-" + getFolderId(folder);
    }
    return getFolderId(folder);
  }

  public static boolean isHidden(Entity folder) {
    // Only saved searches can be hidden, and a missing hidden value counts as not hidden.
    return DnqUtils._instanceOf(folder, "SavedQuery") && Boolean.TRUE.equals(PrimitiveAssociationSemantics.get(folder, "hidden", Boolean.class, null));
  }

  public static boolean hasCustomOrder(Entity folder) {
    // A removed folder reports no custom order even if its blob was set.
    return !(EntityOperations.equals(folder, null)) && !(EntityOperations.isRemoved(folder)) && PrimitiveAssociationSemantics.getBlob(folder, "customOrder") != null;
  }

  public static String getDisplayName(Entity folder, String everything) {
    if (EntityOperations.equals(folder, null)) {
      // The caller supplies the text shown for no folder; getPageTitle passes the localized
      // Folders.Everything message.
      return everything;
    }
    return (String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName());
  }

  /**
   * "folder: query - application"; the query part is left out when empty, the application part
   * when no name is given.
   */
  public static String getPageTitle(Entity folder, String query, String applicationName) {
    String title = getDisplayName(folder, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Folders.Everything"));
    if (query != null && query.trim().length() > 0) {
      title = title + ": " + query.trim();
    }
    // Folder Backend, query "  #bug " and an empty application name give "Backend: #bug"; a blank
    // query adds nothing.
    return (applicationName == null || applicationName.length() == 0 ? title : title + " - " + applicationName);
  }

  public static String getUrl(Entity folder, String query) {
    return getUrl(folder, query, null);
  }

  /**
   * A hidden saved search or no folder gives the Issues page with the query alone.
   */
  public static String getUrl(Entity folder, String query, Integer pageNumber) {
    if (EntityOperations.equals(folder, null) || isHidden(folder)) {
      // The page number goes out as parameter p and the query as q, both converted through the
      // typeConvertManager bean.
      return UrlUtil.getHtmlTemplateUri("Issues", "folderId", new QueryParameter("p", pageNumber, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")), new QueryParameter("q", query, (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")));
    }
    // Any other folder builds its own URL through the IssueFolder instance for its type.
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getUrlUnsafe(query, pageNumber, folder);
  }

  /**
   * One project gives its own URL; several give the Issues page with the projects put before the
   * query.
   */
  public static String getUrl(Iterable<Entity> projects, String query) {
    // A single project skips the query prefix and links through getUrl(folder, query).
    if (QueryOperations.getSize(projects) == 1) {
      return getUrl(QueryOperations.getFirst(projects), query);
    }
    QueryBuilder builder = new QueryBuilder();
    for (Entity project : Sequence.fromIterable(projects)) {
      builder.appendProject(project);
    }
    // With no projects the prefix is empty, so the Issues page gets the query alone; a null query
    // counts as empty, and the trim drops the joining space. Two projects and "#open" give the
    // query for those projects, a space and "#open".
    String prefix = (QueryOperations.isEmpty(projects) ? "" : builder.toQuery());
    return getUrl((Entity) null, (prefix + " " + (query == null ? "" : query)).trim());
  }

  /**
   * The query text that names the folder, e.g. "project: X"; empty for no folder.
   */
  public static String getReferringQuery(Entity folder) {
    if (EntityOperations.equals(folder, null)) {
      return "";
    }
    if (DnqUtils._instanceOf(folder, "Project")) {
      return new QueryBuilder().appendProject(folder).toQuery();
    }
    if (DnqUtils._instanceOf(folder, "IssueTag")) {
      return new QueryBuilder().appendTag(folder).toQuery();
    }
    // Any folder that is neither a project nor a tag is treated as a saved search.
    return new QueryBuilder().appendSS(folder).toQuery();
  }

  /**
   * The projects a folder stands for: a project itself, the projects of a tag or saved search.
   */
  public static Iterable<Entity> getProjects(Iterable<Entity> folders) {
    // Starting from an empty Project set means that no folders give an empty result; the query
    // projects of each folder are unioned in.
    Iterable<Entity> result = QueryOperations.empty("Project");
    for (Entity folder : Sequence.fromIterable(folders)) {
      result = QueryOperations.union(result, ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getQueryProjects(folder));
    }
    return result;
  }

  /**
   * Projects the user can read issues of, then the user's tags, then saved searches.
   */
  public static Iterable<Entity> getIssueFolders(Entity user) {
    Iterable<Entity> projects = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getProjects(Permission.READ_ISSUE, user);
    // The projects come from UserImpl.getProjects with READ_ISSUE, so projects the user cannot
    // read never appear.
    return QueryOperations.concat(QueryOperations.concat(projects, IssueTagImpl.getTags(user)), SavedQueryImpl.getSavedQueries(user));
  }

  /**
   * Saved searches the current user sees whose name is the text searched for, so a search that
   * found nothing can suggest them.
   */
  public static Iterable<Entity> getSimilarSavedSearches(ParseResult filter) {
    // A null filter, a null input or blank text yields an empty SavedQuery iterable before any
    // saved search is read.
    final String text = (filter == null || filter.getInputQuery() == null ? "" : filter.getInputQuery().trim());
    if (text.length() == 0) {
      return QueryOperations.empty("SavedQuery");
    }
    return Sequence.fromIterable(SavedQueryImpl.getSavedQueries(CurrentUserResidence.getResident())).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // The whole trimmed input must equal the whole name, ignoring case; a saved search with no
        // name never matches.
        return text.equalsIgnoreCase((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null));
      }
    });
  }
}
