/*
 * Creates service-account users for external services, deriving login and full name from the
 * service id and giving each account a random hashed password.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import java.util.UUID;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ExternalServiceUserImpl extends SuperUserImpl {
  private static String __ENTITY_TYPE__ = "ExternalServiceUser";
  /**
   * Prefix joined to the service id to form the login and the full name.
   */
  private static final String SERVICE_USER_NAME = "service_54b53072540eeeb8f8e9343e71f28176_";

  @Override
  public void run() {
    // Registers this instance for the ExternalServiceUser type, which constructor later looks up.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Example: service id "abc" gives the login and full name SERVICE_USER_NAME followed by "abc",
   * so distinct ids give distinct logins.
   */
  protected Entity _constructor(final String extenralServiceId, final String externalServiceUrl, final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "serviceId", extenralServiceId, String.class);
    PrimitiveAssociationSemantics.set(entity, "serviceUrl", externalServiceUrl, String.class);
    String baseName = SERVICE_USER_NAME + extenralServiceId;
    PrimitiveAssociationSemantics.set(entity, "login", baseName, String.class);
    // A fresh random UUID stored only in hashed form; the plaintext is dropped once this line
    // ends.
    PrimitiveAssociationSemantics.setHashed(entity, "password", UUID.randomUUID().toString());
    PrimitiveAssociationSemantics.set(entity, "fullName", baseName, String.class);
    return entity;
  }

  public static Entity constructor(final String extenralServiceId, final String externalServiceUrl) {
    return ((ExternalServiceUserImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(extenralServiceId, externalServiceUrl, __ENTITY_TYPE__);
  }

}
