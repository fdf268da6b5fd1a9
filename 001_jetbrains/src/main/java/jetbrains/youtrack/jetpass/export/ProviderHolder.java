/*
 * Decides whether a local user entity belongs to a provider and builds its user details.
 */
package jetbrains.youtrack.jetpass.export;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.rest.dto.DetailsJSON;

public interface ProviderHolder<U extends Entity, D extends DetailsJSON> {
  boolean matches(Entity data);

  D createUserDetails(U data);
}
