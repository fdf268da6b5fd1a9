/*
 * Read-only adapter from the deprecated space-role REST client to the remote DAO base: it supplies
 * page and item fetching and partial construction, but no create, update or delete hooks. Each
 * request goes through the SpaceRoleClient set by setClient, which must be set before use.
 */
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.SpaceRole;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.SpaceRoleClient;
import jetbrains.jetpass.dao.api.security.SpaceRoleDAO;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.SpaceRoleJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

@Deprecated
public class RemoteSpaceRoleDAO extends RemoteDAO<SpaceRole, SpaceRoleJSON, Partial.SpaceRole> implements SpaceRoleDAO {

  private SpaceRoleClient myClient;

  @Deprecated
  public RemoteSpaceRoleDAO() {
    // The default partial asks for the id plus the linked role and space, each reduced to its id.
    super((FieldPartial) Partial.spaceRole(new Partial.SpaceRole[]{Partial.SpaceRole.ID,
        Partial.SpaceRole.ROLE(new Partial.Role[]{Partial.Role.ID}),
        Partial.SpaceRole.SPACE(new Partial.Space[]{Partial.Space.ID})}));
  }

  @Override
  protected Page<SpaceRoleJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.SpaceRole> partial) {
    return (Page) getClient().getSpaceRolePage(filter, partial);
  }

  @Override
  protected SpaceRoleJSON fetchItem(String id, FieldPartial<Partial.SpaceRole> partial) {
    return getClient().getSpaceRole(id, partial);
  }

  @Override
  protected FieldPartial<Partial.SpaceRole> createPartial(String fieldName) {
    // Builds a partial that names only the given field.
    return (FieldPartial) Partial.spaceRole(new Partial.SpaceRole[]{new Partial.SpaceRole(fieldName)});
  }

  protected SpaceRoleJSON toJSON(SpaceRole item) {
    // A SpaceRoleJSON passes through unchanged; any other SpaceRole is copied into a new
    // SpaceRoleJSON.
    return item instanceof SpaceRoleJSON ? (SpaceRoleJSON) item : new SpaceRoleJSON(item);
  }

  public SpaceRoleClient getClient() {
    return myClient;
  }

  public void setClient(SpaceRoleClient value) {
    myClient = value;
  }
}
