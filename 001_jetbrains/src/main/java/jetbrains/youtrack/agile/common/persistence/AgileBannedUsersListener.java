/*
 * Reacts to changes on User entities by cleaning swimlane settings. When a user becomes banned, or
 * is removed, the user's login is taken out of every attribute-based swimlane setting whose field
 * has a single-user type. Update events start the cleanup only when the banned flag changed and
 * the user is now banned. Unbanning a user therefore leaves the settings as they are.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.user.SingleUserFieldType;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AgileBannedUsersListener extends EntityAdapter<Entity> {
  /**
   * Both the old and the current state are turned into UserImpl so the ban flag can be compared
   * across the update.
   */
  public void updatedSync(Entity oldDecorated, Entity currentDecorated) {
    UserImpl old = (UserImpl) DnqUtils.getPersistentClassInstance(oldDecorated, "User");
    UserImpl current = (UserImpl) DnqUtils.getPersistentClassInstance(currentDecorated, "User");
    // Both checks are needed: bannedHasChanges alone would also match an unban, and isBanned alone
    // would rerun the cleanup on every unrelated edit of a user who is already banned.
    if (old.bannedHasChanges(oldDecorated) && current.isBanned(currentDecorated)) {
      updateAffectedAgiles(oldDecorated);
    }
  }

  /**
   * A removed user is cleaned up unconditionally, whatever their ban state.
   */
  public void removedSync(Entity removedDecorated) {
    updateAffectedAgiles(removedDecorated);
  }

  // Removes the user's login from swimlane settings based on single-user fields.
  private void updateAffectedAgiles(Entity userDecorated) {
    // Only settings whose "field" prototype has SingleUserFieldType can hold user logins, so all
    // others are skipped.
    Iterable<Entity> settingses = Sequence.fromIterable(QueryOperations.queryGetAll("AttributeBasedSwimlaneSettings")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "field"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(it, "field")) instanceof SingleUserFieldType;
      }
    });
    for (Entity setttings : Sequence.fromIterable(settingses)) {
      // The values are read into a list before any change is made, and that list is the base for
      // the new values written below.
      Iterable<String> values = Sequence.fromIterable(((AttributeBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(setttings, "AttributeBasedSwimlaneSettings")).getValues(setttings)).toListSequence();
      // If the login property is unset it is read as "<no user>". The settings are rewritten only
      // when their values contain the login, and the new values are the old list minus that login.
      if (Sequence.fromIterable(((AttributeBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(setttings, "AttributeBasedSwimlaneSettings")).getValues(setttings)).contains(PrimitiveAssociationSemantics.get(userDecorated, "login", String.class, "<no user>"))) {
        ((AttributeBasedSwimlaneSettingsImpl) DnqUtils.getPersistentClassInstance(setttings, "AttributeBasedSwimlaneSettings")).setValues(Sequence.fromIterable(values).subtract(Sequence.fromIterable(Sequence.singleton(PrimitiveAssociationSemantics.get(userDecorated, "login", String.class, "<no user>")))), setttings);
      }
    }
  }
}
