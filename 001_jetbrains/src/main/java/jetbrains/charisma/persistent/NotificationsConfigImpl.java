/*
 * Defines the persistent class for entities of type NotificationsConfig, which store Jabber and
 * SMTP notification settings as primitive properties on a store entity. run registers this
 * instance under the entity type, and the static constructor later fetches that instance from
 * DnqUtils to create new entities, so registration has to come first. isPropertyRequired makes
 * each connection field mandatory only while its channel's enable flag is set. clear turns both
 * channels off and wipes their settings. createIncomingLinkViolation gives a readable description
 * when an incoming sslKey link is reported.
 */
package jetbrains.charisma.persistent;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.entitystore.Entity;

public class NotificationsConfigImpl extends com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl {
  /**
   * The same type name is the registration key in run, the lookup key in constructor and the type
   * passed to _constructor, so all three stay consistent.
   */
  private static String __ENTITY_TYPE__ = "NotificationsConfig";

  public static final String DEFAULT_FROM_PERSONAL = "Server";

  public static final String DEFAULT_JABBER_SERVER = "talk.google.com";

  public static final int DEFAULT_SMTP_PORT = 25;

  public static final int DEFAULT_JABBER_PORT = 5222;

  /**
   * Publishes this object as the persistent class instance for the entity type; constructor
   * depends on this having run.
   */
  @Override
  public void run() {
    jetbrains.teamsys.dnq.runtime.util.DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected jetbrains.exodus.entitystore.Entity _constructor(String _entityType_) {
    jetbrains.exodus.entitystore.Entity result = super._constructor(_entityType_);
    return result;
  }

  @Override
  public com.jetbrains.teamsys.dnq.database.IncomingLinkViolation createIncomingLinkViolation(final String linkName) {
    // Only the sslKey link gets a custom message; the builder ignores the linked entities, the
    // entity and leadsToUserList, so the text is fixed.
    if ("sslKey".equals(linkName)) {
      return new com.jetbrains.teamsys.dnq.database.IncomingLinkViolation(linkName) {
        @Override
        public java.util.Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new com.jetbrains.teamsys.dnq.database.MessageBuilder() {
            @Override
            public String build(Iterable<jetbrains.exodus.entitystore.Entity> linkedEntities, jetbrains.exodus.entitystore.Entity entity, boolean leadsToUserList) {
              return "SSL key for SMTP server configuration";
            }
          });
        }
      };
    }
    // Any other link name falls back to the base violation with no custom description.
    return new com.jetbrains.teamsys.dnq.database.IncomingLinkViolation(linkName);
  }

  /**
   * The answer is the stored value of the channel's enable flag. For example, with enableJabber
   * true and enableSmtp false, jabberPort is required and smtpHost is not. Names not listed here,
   * such as smtpLogin, smtpPassword and smtpFromPersonal, always return false.
   */
  @Override
  public boolean isPropertyRequired(String property, jetbrains.exodus.entitystore.Entity entity) {
    if (property.equals("jabberLogin")) {
      return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null);
    }
    if (property.equals("jabberPassword")) {
      return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null);
    }
    if (property.equals("jabberPort")) {
      return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null);
    }
    if (property.equals("jabberServer")) {
      return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null);
    }

    if (property.equals("smtpFrom")) {
      return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableSmtp", Boolean.class, null);
    }
    if (property.equals("smtpHost")) {
      return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableSmtp", Boolean.class, null);
    }
    if (property.equals("smtpPort")) {
      return com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get(entity, "enableSmtp", Boolean.class, null);
    }

    return false;
  }

  public void clear(Entity entity) {
    com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "enableJabber", false, Boolean.class);
    com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "enableJabberBot", false, Boolean.class);
    // When isYoutrackHosted returns true, the Jabber server, login, password and port keep their
    // stored values, and only the two Jabber toggles above are reset.
    if (!(ConfigurationUtil.isYoutrackHosted())) {
      com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "jabberServer", ((String) null), String.class);
      com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "jabberLogin", ((String) null), String.class);
      com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "jabberPassword", ((String) null), String.class);
      com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "jabberPort", ((Integer) null), Integer.class);
    }
    // SMTP settings are cleared in every case, including the optional login, password and personal
    // sender name.
    com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "enableSmtp", false, Boolean.class);
    com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "smtpFrom", ((String) null), String.class);
    com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "smtpFromPersonal", ((String) null), String.class);
    com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "smtpHost", ((String) null), String.class);
    com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "smtpLogin", ((String) null), String.class);
    com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "smtpPassword", ((String) null), String.class);
    com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set(entity, "smtpPort", ((Integer) null), Integer.class);
  }

  /**
   * Works only after run has registered an instance for this type. It creates the entity through
   * that registered instance rather than through a new object.
   */
  public static jetbrains.exodus.entitystore.Entity constructor() {
    NotificationsConfigImpl that = (NotificationsConfigImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__);
    return that._constructor(__ENTITY_TYPE__);
  }
}
