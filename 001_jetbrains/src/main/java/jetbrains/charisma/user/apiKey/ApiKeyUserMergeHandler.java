/*
 * Handles a user merge by moving every API key owned by from over to into, re-pointing each key's
 * owner association, so that after the call the keys belong to into.
 */
package jetbrains.charisma.user.apiKey;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class ApiKeyUserMergeHandler implements UserMergeHandler {
    @Override
    public void handle(Entity from, final Entity into) {
        Sequence.fromIterable(AssociationSemantics.getToMany(from, "apiKeys")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                UndirectedAssociationSemantics.setManyToOne(into, "apiKeys", "owner", it);
            }
        });
    }
}
