/*
 * Matches Ring-linked user data and builds auth details from it.
 */
package jetbrains.youtrack.ring.export;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.rest.dto.DetailsJSON;

public interface ProviderHolder<U extends Entity, D extends DetailsJSON> {
    boolean matches(Entity rud);
    D createUserDetails(U rud);
}
