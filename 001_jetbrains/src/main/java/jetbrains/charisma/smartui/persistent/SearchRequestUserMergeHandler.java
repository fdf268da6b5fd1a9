/*
 * Moves saved queries from one user's search request to another's while two users are merged. When
 * the target is a guest, the current resident user receives the queries instead. Each source query
 * whose name is new to the target is simply re-parented. On a name clash, it is skipped when both
 * have the same query text and neither has a custom order; otherwise it is moved and renamed with
 * a "_from_" suffix plus the source login.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SearchRequestUserMergeHandler implements UserMergeHandler {

    public SearchRequestUserMergeHandler() {
    }
    
    @Override
    public void handle(Entity from, Entity into) {
        if (((UserImpl) DnqUtils.getPersistentClassInstance(into, "User")).isGuest(into)) {
            // The original target is replaced, so every later step uses the resident's search
            // request.
            into = CurrentUserResidence.getResident();
        }

        final Entity destRequest = SearchRequestImpl.getSearchRequest(into);
        
        // Names are read with IssueFolderImpl.getNullName() as the default, so unnamed queries
        // still compare by a common value.
        final Iterable<String> destQueryNames = Sequence.fromIterable(AssociationSemantics.getToMany(destRequest, "savedQueries")).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
                return (String)PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName());
            }
        });
        final Iterable<Entity> fromQueries = AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(from), "savedQueries");

        Sequence.fromIterable(fromQueries).visitAll(new IVisitor<Entity>() {
            public void visit(final Entity it) {
                if (Sequence.fromIterable(destQueryNames).contains(PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()))) {
                    // Finds the target's saved query with the clashing name to compare against.
                    final Entity existingQuery = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(destRequest, "savedQueries"), "SavedQuery", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()))));
                    // An identical query with default ordering on both sides is redundant, so the
                    // source copy is left where it is.
                    if (((String) PrimitiveAssociationSemantics.get(existingQuery, "query", String.class, null)).equals(PrimitiveAssociationSemantics.get(it, "query", String.class, null))
                            && !SpecialFolders.hasCustomOrder(existingQuery)
                            && !SpecialFolders.hasCustomOrder(it)) {
                        return;
                    } else {
                        AggregationAssociationSemantics.setManyToOne(destRequest, "savedQueries", "searchRequest", it);

                        // The name gets the source login appended, e.g. "Bugs" becomes
                        // "Bugs_from_" followed by that login, so both versions can coexist in the
                        // target.
                        PrimitiveAssociationSemantics.set(it, "name", PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()) + "_from_" + (String) PrimitiveAssociationSemantics.get(from, "login", String.class, "<no user>"), String.class);
                    }
                } else {
                    // No name clash, so the query is moved over unchanged.
                    AggregationAssociationSemantics.setManyToOne(destRequest, "savedQueries", "searchRequest", it);
                }
            }
        });
    }
}
