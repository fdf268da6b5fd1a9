/*
 * Persistent-class logic for SearchRequest entities, the per-user holder of search settings and
 * saved queries. When constructing one, it links the owner, sets default paging and attaches a
 * PropertyVisibility. When destroying one, it can move a guest's backlog queries elsewhere. It
 * also runs searches that feed RecentQueryCache, saves queries (optionally prefixed with a
 * folder's query), and resolves the search request for a user, with guests served by userAux.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserAux;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SearchRequestImpl extends BasePersistentClassImpl {

    private static String __ENTITY_TYPE__ = "SearchRequest";

    @SuppressWarnings("UnusedDeclaration")
    public void run() {
        // Registers this instance under "SearchRequest". The static constructor and other
        // getPersistentClassInstance lookups depend on this having run.
        DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    }

    /**
     * New requests default to 25 results per page and own a fresh PropertyVisibility. The owner's
     * "searchRequest" back-link is set only when trans is false; with true, the entity points at
     * the owner but the owner does not point back.
     */
    protected Entity _constructor(Entity owner, boolean trans, String _entityType_) {
        final Entity entity = super._constructor(_entityType_);
        DirectedAssociationSemantics.setToOne(entity, "owner", owner);
        PrimitiveAssociationSemantics.set(entity, "resultsPerPage", 25, Integer.class);
        AggregationAssociationSemantics.setOneToOne(entity, "propertyVisibility", "searchRequest", PropertyVisibilityImpl.constructor());
        if (!trans) {
            DirectedAssociationSemantics.setToOne(owner, "searchRequest", entity);
        }
        return entity;
    }

    @Override
    public void destructor(Entity entity) {
        final Entity owner = AssociationSemantics.getToOne(entity, "owner");
        // Applies only to the guest account. A missing login reads as "<no user>", which never
        // matches.
        if ("guest".equals(PrimitiveAssociationSemantics.get(owner, "login", String.class, "<no user>"))) {
            // Selects saved queries that also act as the backlog of some Agile entity. They are
            // re-parented to the owner's current search request before this one is destroyed, so
            // they do not go with it.
            for (final Entity query : Sequence.fromIterable(QueryOperations.intersect(AssociationSemantics.getToMany(entity, "savedQueries"), QueryOperations.selectDistinct(QueryOperations.queryGetAll("Agile"), "backlog")))) {
                AggregationAssociationSemantics.setManyToOne(AssociationSemantics.getToOne(owner, "searchRequest"), "savedQueries", "searchRequest", query);
            }
        }
        super.destructor(entity);
    }

    public Entity getDetailLevel(Entity entity) {
        // Falls back to DetailLevelImpl.PROPERTIES when no detail level is linked.
        return !(EntityOperations.equals(AssociationSemantics.getToOne(entity, "detailLevel"), null)) ? AssociationSemantics.getToOne(entity, "detailLevel") : DetailLevelImpl.PROPERTIES.get();
    }

    public FilterData search(String query, Entity watchFolder, Entity entity) {
        // A null query is parsed as an empty string, and a non-null one is trimmed first.
        FilterData filterData = FilterData.create(((query == null ? "" : (query == null ? null : query.trim()))), watchFolder, AssociationSemantics.getToOne(entity, "owner"), (Integer) PrimitiveAssociationSemantics.get(entity, "resultsPerPage", Integer.class, null));
        // A query is remembered only when it parsed without errors and the filter counts as
        // complex. The untrimmed query is passed on because addQuery trims it itself.
        if (Sequence.fromIterable(filterData.getParseErrors()).isEmpty() && filterData.getFilter().isComplexRequest()) {
            RecentQueryCache.addQuery(entity, query);
        }
        return filterData;
    }

    public Entity save(String name, String query, Entity entity) {
        final Entity savedQuery = SavedQueryImpl.constructor(name, query);
        AggregationAssociationSemantics.createOneToMany(entity, "savedQueries", "searchRequest", savedQuery);
        ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).setPinned(AssociationSemantics.getToOne(entity, "owner"), true, savedQuery);
        return savedQuery;
    }

    public Entity save(String name, Entity contextFolder, String query, Entity entity) {
        String folderQuery = EntityOperations.equals(contextFolder, null) ? "" : ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(contextFolder, "IssueFolder")).getQuery(contextFolder);
        // Adds a separating space only when the folder query is non-empty. For example, folder
        // query "project: A" plus "#bug" gives "project: A #bug"; with no context folder the query
        // is used unchanged.
        folderQuery = (((folderQuery != null) && (folderQuery.length() != 0)) ? folderQuery + " " : folderQuery);
        return save(name, folderQuery + query, entity);
    }

    public Entity saveOrFind(String name, Entity contextFolder, String query, Entity entity) {
        String folderQuery = EntityOperations.equals(contextFolder, null) ? "" : ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(contextFolder, "IssueFolder")).getQuery(contextFolder);
        folderQuery = (((folderQuery != null) && (folderQuery.length() != 0)) ? folderQuery + " " : folderQuery);

        // Unlike save, this may return an existing saved query instead of creating another one.
        final Entity savedQuery = SavedQueryImpl.findOrCreate(name, folderQuery + query , entity);

        //Saved search shoudl be always present in watch folders list.
        WatchRuleImpl.getOrCreate(AssociationSemantics.getToOne(entity, "owner"),savedQuery, RuleType.getMaskWithPin());

        return savedQuery;
    }

    public static Entity constructor(Entity owner, boolean trans) {
        return ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, trans, __ENTITY_TYPE__);
    }

    public static Entity getSearchRequest(Entity owner) {
        // Shorthand that creates the search request when it is missing.
        return getSearchRequest(owner, true);
    }

    public static Entity getSearchRequest(Entity owner, boolean create) {
        // For non-guests the owner's own link is used. With create false, a missing request comes
        // back as null.
        if (!((UserImpl) DnqUtils.getPersistentClassInstance(owner, "User")).isGuest(owner)) {
            Entity result = AssociationSemantics.getToOne(owner, "searchRequest");
            if (EntityOperations.equals(result, null) && create) {
                result = constructor(owner, false);
            }
            return result;
        }

        // Guests are always routed to userAux, and the create flag is not consulted.
        return ((UserAux) ServiceLocator.getBean("userAux")).getOrCreateGuestSearchRequest(owner);

    }
    
}
