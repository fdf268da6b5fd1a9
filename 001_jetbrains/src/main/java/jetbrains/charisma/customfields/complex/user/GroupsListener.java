/*
 * Spring-managed bean that keeps users bundles in step with user group membership. It subscribes
 * to UserGroup entity events when constructed and unsubscribes when Spring destroys it. When an
 * updated group reports user changes, every UsersBundle linked to that group through "groups"
 * re-denormalizes its users.
 */
package jetbrains.charisma.customfields.complex.user;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.springframework.beans.factory.DisposableBean;

public class GroupsListener implements DisposableBean {
  private EntityAdapter<Entity> listener = new EntityAdapter<Entity>() {
    @Override
    public void updatedSyncBeforeConstraints(final Entity old, Entity current) {
      final UserGroupImpl groupEx = DnqUtils.getPersistentClassInstance(old, "UserGroup");
      // The membership check is made on the old state, so updates that do not change the group's
      // users skip the bundle query entirely.
      if (groupEx.hasUserChanges(old)) {
        // Bundles are found by their link to the current group entity.
        final Iterable<Entity> ubs = QueryOperations.query((Iterable<Entity>) null, "UsersBundle", new LinkEqual("groups", current));
        Sequence.fromIterable(ubs).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            UsersBundleImpl usersBundleEx = DnqUtils.<UsersBundleImpl>getPersistentClassInstance(it, "UsersBundle");
            usersBundleEx.denormalizeUsers(it);
          }
        });
      }
      super.updatedSync(old, current);
    }
  };

  public GroupsListener() {
    // Registration happens in the constructor, so the listener is active as soon as the bean
    // exists.
    EventsMultiplexer.getInstance().addListener("UserGroup", listener);
  }

  public void destroy() throws Exception {
    // Removal pairs with the registration in the constructor, so the listener does not outlive the
    // bean.
    EventsMultiplexer.removeListenerSafe("UserGroup", listener);
  }
}
