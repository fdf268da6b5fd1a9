/*
 * Writes plain-text security log entries when user custom field bundles, their per-project field
 * settings and their field default settings are created, changed or removed. Each factory method
 * returns an EntityAdapter whose sync callbacks build a message from the entity's associations and
 * properties, pass it to SecurityLog.info, and mostly delegate to the superclass afterwards.
 * Update callbacks test the old snapshot with hasChanges, so only the associations or properties
 * that changed are logged. The new values in those messages are read from the current entity. User
 * and group lists are rendered by one shared helper as bracketed, comma-separated names.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserBundleTypeAuditListener {
  /**
   * Renders each user by login, and a user without a login shows as "<no user>"; for example users
   * alice and bob give "[alice,bob]".
   */
  public static String buildUsersRepresentation(Iterable<Entity> users) {
    return buildEntitiesRepresentation(users, new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity user) {
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(user, "User"), "login", String.class, "<no user>");
      }
    });
  }

  /**
   * Appends names in iteration order between brackets, with commas and no spaces; empty input
   * yields "[]". The firstElement flag keeps a comma from being written before the first name.
   * getName is invoked once per entity.
   */
  private static String buildEntitiesRepresentation(Iterable<Entity> entities, _FunctionTypes._return_P1_E0<? extends String, ? super Entity> getName) {
    StringBuilder sb = new StringBuilder("[");
    boolean firstElement = true;
    for (Entity o : Sequence.fromIterable(entities)) {
      if (!firstElement) {
        sb.append(",");
      } else {
        firstElement = false;
      }
      sb.append(getName.invoke(o));
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Renders groups by name, and a group with no name appears as "All Users".
   */
  public static String buildGroupsRepresentation(Iterable<Entity> groups) {
    return buildEntitiesRepresentation(groups, new _FunctionTypes._return_P1_E0<String, Entity>() {
      public String invoke(Entity group) {
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.<Entity>cast(group, "UserGroup"), "name", String.class, "All Users");
      }
    });
  }

  /**
   * Logs the bundle, field, project and default users of per-project user field settings.
   */
  public static EntityAdapter<Entity> createUserProjectCFListener() {
    return new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity upcf) {
        StringBuilder message = new StringBuilder();
        // Default users are queried in ascending order of the internal element-order property, so
        // the logged list follows the stored order. The project name falls back to "<noname>", but
        // the bundle name has no fallback (null default).
        message.append("bundle ").append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(upcf, "bundle"), "name", String.class, null)).append(" set to field ").append(((CustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(upcf, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.<Entity>getToOne(upcf, "prototype"))).append(" in project ").append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(upcf, "project"), "name", String.class, "<noname>")).append(" with default value(s) ").append(UserBundleTypeAuditListener.buildUsersRepresentation(QueryOperations.<Entity>query(AssociationSemantics.getToMany(upcf, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true))));
        SecurityLog.info(message.toString());
        super.addedSync(upcf);
      }

      @Override
      public void updatedSync(Entity upcfp, Entity upcf) {
        // Only a change to defaultUsers on the old snapshot upcfp is logged; other edits write
        // nothing, but super.updatedSync still runs.
        if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) upcfp, "defaultUsers")) {
          StringBuilder message = new StringBuilder("changed default values for field ").append(((CustomFieldPrototypeImpl) DnqUtils.<Entity>getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(upcf, "prototype"), "CustomFieldPrototype")).getNameWithId(AssociationSemantics.<Entity>getToOne(upcf, "prototype"))).append(" in project ").append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(upcf, "project"), "name", String.class, "<noname>")).append(". New default values: ").append(UserBundleTypeAuditListener.buildUsersRepresentation(QueryOperations.<Entity>query(AssociationSemantics.getToMany(upcf, "defaultUsers"), "User", new SortByProperty(null, "_int_element_order_UserProjectCustomField_defaultUsers", true))));
          SecurityLog.info(message.toString());
        }
        super.updatedSync(upcfp, upcf);
      }
    };
  }

  /**
   * Logs creation, membership and name changes, and removal of user bundles.
   */
  public static EntityAdapter<Entity> createUsersBundleListener() {
    return new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity upt) {
        StringBuilder message = new StringBuilder();
        message.append("user bundle with name: ").append((String) PrimitiveAssociationSemantics.get(upt, "name", String.class, null)).append("created with individual users ").append(buildUsersRepresentation(AssociationSemantics.<Entity>getToMany(upt, "individuals"))).append(" and groups ").append(buildGroupsRepresentation(AssociationSemantics.<Entity>getToMany(upt, "groups")));
        SecurityLog.info(message.toString());
        super.addedSync(upt);
      }

      @Override
      public void updatedSync(Entity optUT, Entity curUT) {
        // The three checks are independent, so one update can write up to three log lines. In each
        // of them the bundle name is taken from the old snapshot optUT, and the new membership is
        // taken from curUT.
        if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) optUT, "individuals")) {
          SecurityLog.info("bundle " + (String) PrimitiveAssociationSemantics.get(optUT, "name", String.class, null) + " individual users changed. New value: " + buildUsersRepresentation(AssociationSemantics.<Entity>getToMany(curUT, "individuals")));
        }
        if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) optUT, "groups")) {
          SecurityLog.info("bundle " + (String) PrimitiveAssociationSemantics.get(optUT, "name", String.class, null) + " groups changed. New value: " + buildGroupsRepresentation(AssociationSemantics.<Entity>getToMany(curUT, "groups")));
        }
        if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) optUT, "name")) {
          // The old name comes from optUT and the new one from curUT, so a rename from A to B logs
          // "bundle name A changed to B".
          SecurityLog.info("bundle name " + (String) PrimitiveAssociationSemantics.get(optUT, "name", String.class, null) + " changed to " + (String) PrimitiveAssociationSemantics.get(curUT, "name", String.class, null));
        }
        super.updatedSync(optUT, curUT);
      }

      @Override
      public void removedSyncBeforeFlush(Entity downt) {
        // Only the bundle's name property is read here, with no fallback, so a bundle without a
        // name is logged as "null".
        SecurityLog.info("bundle with name " + (String) PrimitiveAssociationSemantics.get(downt, "name", String.class, null) + "removed.");
        super.removedSyncBeforeFlush(downt);
      }
    };
  }

  /**
   * Logs the bundle policy, default users and empty-field text of field default settings.
   */
  public static EntityAdapter<Entity> createBundleFieldDefaultsAuditListener() {
    return new EntityAdapter<Entity>() {
      @Override
      public void addedSync(Entity carbd) {
        // On creation all three messages are logged unconditionally, in the order bundle,
        // defaults, empty text.
        SecurityLog.info(buildBundleMessage(carbd));
        SecurityLog.info(buildDefaultsMessage(carbd));
        SecurityLog.info(buildEmptyFieldTextMessage(carbd));
        super.addedSync(carbd);
      }

      @Override
      public void updatedSync(Entity ocarbd, Entity carbd) {
        // The bundle message shows both the policy and the bundle, so a change to either one
        // rebuilds it.
        if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) ocarbd, "attachBundlePolicy") || EntityOperations.<TransientEntity>hasChanges((TransientEntity) ocarbd, "bundle")) {
          SecurityLog.info(buildBundleMessage(carbd));
        }
        // The default users message is written only when the defaultValues association changed.
        if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) ocarbd, "defaultValues")) {
          SecurityLog.info(buildDefaultsMessage(carbd));
        }
        if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) ocarbd, "nullValueText")) {
          SecurityLog.info(buildEmptyFieldTextMessage(carbd));
        }
        super.updatedSync(ocarbd, carbd);
      }

      @Override
      public void removedSyncBeforeFlush(Entity ocarbd) {
        // Both the prototype association and its name are read through getOldValue, giving the
        // field name as it was before removal.
        SecurityLog.info("defaults are being cleaned for field with name: " + (String) PrimitiveAssociationSemantics.getOldValue((TransientEntity) AssociationSemantics.<Entity>getOldValue((TransientEntity) ocarbd, "prototype"), "name", String.class, null));
      }

      @Override
      public void removedSync(Entity ocarbd) {
        SecurityLog.info("defaults are cleaned");
      }

      // With policy 2 the message ends "One per project." and names no bundle. Otherwise, for
      // field X with bundle B and policy 0, the result is "for field X attach bundle policy is set
      // to As is ]. Default bundle is set to B.". A missing policy defaults to 0, which reads as
      // "As is".
      private String buildBundleMessage(Entity carbd) {
        StringBuilder message = new StringBuilder();
        message.append("for field ");
        message.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(carbd, "prototype"), "name", String.class, null));
        message.append(" attach bundle policy is set to ");
        // attachBundlePolicy: 0 = as is, 2 = one per project, anything else = clone
        if (PrimitiveAssociationSemantics.get(carbd, "attachBundlePolicy", Byte.class, (byte) 0) == 2) {
          message.append("One per project.");
        } else {
          // The policy is read a second time here rather than reusing the value from the first
          // comparison.
          message.append(PrimitiveAssociationSemantics.get(carbd, "attachBundlePolicy", Byte.class, (byte) 0) == 0 ? "As is" : "Clone");
          message.append(" ]. Default bundle is set to ");
          message.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(carbd, "bundle"), "name", String.class, null));
          message.append(".");
        }
        return message.toString();
      }

      private String buildDefaultsMessage(Entity carbd) {
        StringBuilder message = new StringBuilder();
        message.append("for field ");
        message.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(carbd, "prototype"), "name", String.class, null));
        message.append(" default values are set to ");
        // Default users are sorted ascending by their element-order property, so the list matches
        // the stored order.
        message.append(buildUsersRepresentation(QueryOperations.<Entity>query(AssociationSemantics.getToMany(carbd, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))));
        message.append(".");
        return message.toString();
      }

      private String buildEmptyFieldTextMessage(Entity carbd) {
        StringBuilder message = new StringBuilder();
        message.append("for field ");
        message.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(carbd, "prototype"), "name", String.class, null));
        message.append(" default empty field text is set to ");
        // A null nullValueText is appended by StringBuilder as the text "null".
        message.append((String) PrimitiveAssociationSemantics.get(carbd, "nullValueText", String.class, null));
        message.append(".");
        return message.toString();
      }
    };
  }
}
