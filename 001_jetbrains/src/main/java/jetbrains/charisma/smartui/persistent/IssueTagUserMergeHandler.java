/*
 * Moves tags from a merged user account into the target account. When the target is a guest, the
 * current resident receives the tags instead, and only tags with a share group move. The star tag
 * is left with the source user. An explicit tag whose name clashes with one of the receiver's tags
 * is renamed, and then its owner is changed.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTagUserMergeHandler implements UserMergeHandler {

  @Override
  public void handle(final Entity from, Entity into) {

    // The visitor below reads the receiver, which may be replaced, and Java only lets it capture
    // effectively final variables, so the receiver is held in a wrapper.
    final Wrappers._T<Entity> intoWrapper = new Wrappers._T<Entity>(into);

    Iterable<Entity> tags = AssociationSemantics.getToMany(from, "tags");
    if (((UserImpl) DnqUtils.getPersistentClassInstance((Entity) intoWrapper.value, "User")).isGuest((Entity) intoWrapper.value)) {
      intoWrapper.value = CurrentUserResidence.getResident();
      // != null means shared tag
      tags = Sequence.fromIterable(tags).where(new IWhereFilter<Entity>() {

        @Override
        public boolean accept(Entity it) {
          // Keeps only tags whose share group is non-null.
          return !EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(it, "WatchFolder")).getShareGroup(it), null);
        }
      });
    }

    Sequence.fromIterable(tags).visitAll(new IVisitor<Entity>() {

      @Override
      public void visit(Entity it) {
        final IssueTagImpl tagImpl = (IssueTagImpl) DnqUtils.getPersistentClassInstance(it, "IssueTag");
        // Star tags are skipped, so the receiver's own star is never duplicated.
        if (tagImpl.isExplicit(it)) {
          // add suffix to names of duplicate tags
          if (!(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany((Entity) intoWrapper.value, "tags"), "IssueTag", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName())))))) {
            // A clashing "bug" from login "u1" becomes "bug_from_u1", and a missing login gives
            // "<no user>". The owner is then moved to the receiver.
            PrimitiveAssociationSemantics.set(it, "name", (String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName()) + "_from_" + (String) PrimitiveAssociationSemantics.get(from, "login", String.class, "<no user>"), String.class);
          }
          // change owner of user's tags
          UndirectedAssociationSemantics.setManyToOne((Entity) intoWrapper.value, "tags", "owner", it);
        }
      }
    });
  }
}
