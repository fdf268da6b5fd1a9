/*
 * Provides the "system" user: get builds an entity from UserImpl.createFakeUser with login, hashed
 * password and full name all "system", and find queries stored Users by that login.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SystemUser {
  private SystemUser() {
  }

  public static Entity get() {
    Entity result = UserImpl.createFakeUser();
    PrimitiveAssociationSemantics.set(result, "login", "system", String.class);
    PrimitiveAssociationSemantics.setHashed(result, "password", "system");
    PrimitiveAssociationSemantics.set(result, "fullName", "system", String.class);
    return result;
  }

  public static Entity find() {
    // Returns the first User whose login equals "system".
    return QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", "system")));
  }
}
