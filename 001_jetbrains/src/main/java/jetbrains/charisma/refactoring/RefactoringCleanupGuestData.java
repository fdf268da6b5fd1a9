/*
 * Removes the guest user's extra search requests, user profiles and agile profiles, keeping the
 * one each guest association currently points at. shouldApply always returns true. apply does
 * nothing when no User with login "guest" exists. Each of the three doUnit calls gets a progress
 * format, a shared total and a callback that deletes owned entities other than the saved one and
 * returns how many it deleted. The first two callbacks take at most the given batch size; the
 * third walks every agile profile.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class RefactoringCleanupGuestData extends Refactoring {
    @Override
    public boolean shouldApply(Entity data) {
        return true;
    }

    @Override
    public void apply(Entity entity) {
        // getFirst gives the first user with login "guest"; with no match, the null check skips
        // all cleanup.
        final Entity guest = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", "guest")));
        if (!EntityOperations.equals(guest, null)) {

            // Read before any deletion, so the request the guest currently uses is kept.
            final Entity savedRequest = AssociationSemantics.getToOne(guest, "searchRequest");
            // Sums the three counts, subtracts one kept entity per kind and floors the result at
            // 0; e.g. 10 requests, 2 profiles and 1 agile profile give 13 - 3 = 10.
            final int total = Math.max(0, QueryOperations.getSize(QueryOperations.query(null, "SearchRequest", new LinkEqual("owner", guest))) + QueryOperations.getSize(QueryOperations.query(null, "UserProfile", new LinkEqual("user", guest))) + QueryOperations.getSize(QueryOperations.query(null, "AgileUserProfile", new LinkEqual("owner", guest))) - 3);
            doUnit("Deleted %d guest search requests. Speed %1.1f items/sec. Estimated finish at %s", total, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
                public Integer invoke(Integer param) {
                    int processed = 0;
                    for (Entity request : QueryOperations.take(QueryOperations.query(null, "SearchRequest", new LinkEqual("owner", guest)), param)) {
                        // The kept request can occupy a slot in the batch, but it is not counted
                        // in processed.
                        if (!EntityOperations.equals(request, savedRequest)) {
                            processed++;
                            EntityOperations.remove(request);
                        }
                    }
                    return processed;
                }
            });
            // Read after the search-request pass and before profiles are deleted.
            final Entity savedUserProfile = AssociationSemantics.getToOne(guest, "profile");
            doUnit("Deleted %d guest profiles. Speed %1.1f items/sec. Estimated finish at %s", total, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
                public Integer invoke(Integer param) {
                    int processed = 0;
                    for (Entity profile : QueryOperations.take(QueryOperations.query(null, "UserProfile", new LinkEqual("user", guest)), param)) {
                        if (!EntityOperations.equals(profile, savedUserProfile)) {
                            processed++;
                            EntityOperations.remove(profile);
                        }
                    }
                    return processed;
                }
            });
            doUnit("Deleted %d guest agile profiles. Speed %1.1f items/sec. Estimated finish at %s", total, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
                public Integer invoke(Integer param) {
                    // Looked up inside the callback, unlike the other two saved entities, so it is
                    // read again on every call.
                    final Entity savedAgileProfile = AssociationSemantics.getToOne(guest, "agileProfile");
                    int processed = 0;
                    for (Entity profile : QueryOperations.query(null, "AgileUserProfile", new LinkEqual("owner", guest))) {
                        if (!EntityOperations.equals(profile, savedAgileProfile)) {
                            processed++;
                            EntityOperations.remove(profile);
                        }
                    }
                    return processed;
                }
            });
        }
    }
}
