/*
 * Template for provider holders: subclasses build details in create, and the final
 * createUserDetails stamps every result with the module this holder was built for.
 */
package jetbrains.youtrack.ring.export;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.jetpass.rest.dto.DetailsJSON;

public abstract class BaseProviderHolder<U extends Entity, D extends DetailsJSON> implements ProviderHolder<U, D> {

  protected AuthmoduleJSON module;

  public BaseProviderHolder(AuthmoduleJSON module) {
    this.module = module;
  }

  @Override
  public final D createUserDetails(U data) {
    D json = this.create(data);
    json.setAuthModule(this.module);
    return json;
  }

  public abstract D create(U data);

}
