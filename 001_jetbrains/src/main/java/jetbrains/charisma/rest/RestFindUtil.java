/*
 * Resolves REST request parameters to entities. getProject and getGroup map an optional name to an
 * entity: null or empty input gives null, and any other name must match an entity or
 * ResponseUtil.assertExist reports it. findQuery looks up a saved search by name for the current
 * user. It prefers the user's own saved queries over shared ones and throws RESTNotFoundException
 * when neither matches.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartadmin.rest.ResponseUtil;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class RestFindUtil {
    public static final String projectShortName = "projectShortName";
    public static final String visibleForGroup = "visibleForGroup";
    public static final String updatableByGroup = "updatableByGroup";

    private RestFindUtil() {
    }

    public static Entity getProject(String parameterName, String shortName) {
        Entity project = null;
        // A null or empty short name returns null with no lookup and no error.
        if (shortName != null && shortName.length() > 0) {
            project = ProjectImpl.findProject(shortName);
            ResponseUtil.assertExist(parameterName, project, shortName, true);
        }
        return project;
    }

    public static Entity getGroup(String parameterName, String name) {
        Entity group = null;
        if (name != null && name.length() > 0) {
            // The permission check runs only when a group name is given, and before the lookup.
            HasPermissionSecurityConstraint.check(Permission.SHARE_WATCH_FOLDER, null);
            group = UserGroupImpl.findUserGroup(name);
            ResponseUtil.assertExist(parameterName, group, name, true);
        }
        return group;
    }

    public static Entity findQuery(String name) {
        // The user's own saved queries are those linked from the current user's search request.
        Iterable<Entity> own = AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), "savedQueries");
        Entity q = QueryOperations.getFirst(QueryOperations.query(own, "SavedQuery", new PropertyEqual("name", name)));
        // An own match wins. If an own query and a shared one have the same name, the own one is
        // returned.
        if (!(EntityOperations.equals(q, null))) {
            return q;
        }
        // Shared candidates are all saved queries minus the user's own. They are then narrowed to
        // those whose sharing makes them visible to the current user.
        Iterable<Entity> notOwn = QueryOperations.exclude(QueryOperations.queryGetAll("SavedQuery"), own);
        notOwn = WatchFolderImpl.whereSharedIsVisible(CurrentUserResidence.getResident(), notOwn);
        Entity savedQuery = QueryOperations.getFirst(QueryOperations.query(notOwn, "SavedQuery", new PropertyEqual("name", name)));
        // No match in either set ends the request with a not-found error that names the search.
        if (EntityOperations.equals(savedQuery, null)) {
            throw new RESTNotFoundException("Saved search [" + name + "] not found.");
        }
        return savedQuery;
    }
}
