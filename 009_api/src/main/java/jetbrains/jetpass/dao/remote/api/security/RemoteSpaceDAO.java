/*
 * Adapts the deprecated space REST client to the generic remote DAO, forwarding the fetch and do
 * hooks to the SpaceClient set through setClient. Listing hides archived spaces unless they are
 * asked for, filtering on the client side. The id of the global space is cached in a volatile
 * field, cleared at the start of each sync and fetched again on the next getGlobal call. Resource
 * membership changes look up the space first and call syncNow after the request.
 */
package jetbrains.jetpass.dao.remote.api.security;

import jetbrains.jetpass.api.security.Space;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.SpaceClient;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.security.SpaceDAO;
import jetbrains.jetpass.dao.remote.api.RemoteNamedMutableDAO;
import jetbrains.jetpass.rest.dto.SpaceJSON;
import jetbrains.jetpass.sequence.Sequence;
import jetbrains.jetpass.sequence.impl.FilterFunction;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

@Deprecated
@SuppressWarnings({"deprecation", "UnusedDeclaration", "UnusedParameters"})
public class RemoteSpaceDAO extends RemoteNamedMutableDAO<Space, SpaceJSON, Partial.Space> implements SpaceDAO {

  // Cached id of the global space; null means it has not been fetched yet or was cleared by the
  // last sync.
  private volatile String globalSpaceId = null;

  private SpaceClient myClient;

  @Deprecated
  public RemoteSpaceDAO() {
    // The default partial asks only for the space id and name.
    super((FieldPartial) Partial.space(new Partial.Space[]{Partial.Space.ID, Partial.Space.NAME}));
  }

  @Override
  protected Page<SpaceJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.Space> partial) {
    return (Page) getClient().getSpacePage(filter, partial);
  }

  @Override
  public Sequence<Space> getAllItems() {
    return getAllItems(false);
  }

  // With withArchived false the full sequence is narrowed to spaces whose isArchived is false;
  // with true it is returned unchanged.
  public Sequence<Space> getAllItems(boolean withArchived) {
    Sequence<Space> all = super.getAllItems();
    return withArchived ? all : all.where(new FilterFunction<Space>() {
      @Override
      public boolean matches(Space it) {
        return !it.isArchived();
      }
    });
  }

  @Override
  protected BaseFilter filter() {
    return (BaseFilter) SpaceClient.filter().archived(true);
  }

  @Override
  protected SpaceJSON fetchItem(String id, FieldPartial<Partial.Space> partial) {
    return getClient().getSpace(id, partial);
  }

  @Override
  protected FieldPartial<Partial.Space> createPartial(String fieldName) {
    return (FieldPartial) Partial.space(new Partial.Space[]{new Partial.Space(fieldName)});
  }

  @Override
  protected SpaceJSON doCreate(SpaceJSON json, FieldPartial<Partial.Space> partial) {
    return getClient().createSpace(json, partial);
  }

  @Override
  protected void doUpdate(String id, SpaceJSON change) {
    getClient().updateSpace(id, change);
  }

  @Override
  protected void doDelete(String id) {
    getClient().deleteSpace(id);
  }

  public void removeResource(String spaceId, String resourceId) throws DataAccessException {
    getNotNull(spaceId);
    // Both the space and the resource are looked up before the removal request is sent.
    getRemoteAPI().getResourceDAO().getNotNull(resourceId);

    getClient().getResourcesClient(spaceId).removeResource(resourceId);

    getRemoteAPI().syncNow();
  }

  public void addResource(String spaceId, String resourceId) throws DataAccessException {
    getNotNull(spaceId);

    RemoteResourceDAO resourceDAO = getRemoteAPI().getResourceDAO();
    // The resource is sent as JSON built by the resource DAO from its id, with that DAO's default
    // partial for the response.
    getClient().getResourcesClient(spaceId).addResource(
        resourceDAO.toJSON(resourceId), resourceDAO.getDefaultPartial());

    getRemoteAPI().syncNow();
  }

  @Override
  protected void doSync(long syncStartTime) {
    // Clearing the cached id before the base sync makes the next getGlobal ask the server again
    // instead of reusing an id from before the sync.
    globalSpaceId = null;
    super.doSync(syncStartTime);
  }

  public Space getGlobal() {
    // The id is fetched once with _partial and then reused; the space itself is always read
    // through get.
    if (globalSpaceId == null)
      globalSpaceId = getClient().global(_partial).getId();
    return get(globalSpaceId);
  }

  @Override
  protected SpaceJSON toJSON(Space item) {
    return item instanceof SpaceJSON ? (SpaceJSON) item : new SpaceJSON(item);
  }

  public SpaceClient getClient() {
    return myClient;
  }

  public void setClient(SpaceClient value) {
    myClient = value;
  }

}
