/*
 * Binds the generic remote auth-holder DAO to user groups through UserGroupClient, using the same
 * one-call mapping of fetch, create, update, delete and role hooks as RemoteUserDAO. It also edits
 * group structure: subgroups and members are added or removed through sub-clients scoped to a
 * group id. Each such change ends with syncNow on the remote API. Id-only DTOs from toJSON(String)
 * name the group or user being attached.
 */
package jetbrains.jetpass.dao.remote.api.authority;

import com.sun.jersey.api.client.UniformInterfaceException;

import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.UserGroupClient;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.authority.UserGroupDAO;
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery;
import jetbrains.jetpass.dao.remote.api.RemoteAuthHolderNamedMutableDAO;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;
import jetbrains.jetpass.rest.dto.SpaceRoleJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

public class RemoteUserGroupDAO extends RemoteAuthHolderNamedMutableDAO<UserGroup, UserGroupJSON, Partial.UserGroup>
		implements UserGroupDAO {
	public RemoteUserGroupDAO() {
		// The base partial asks for the group id, the parent's id, and the ids of the group's
		// project roles.
		super((FieldPartial) Partial.userGroup(new Partial.UserGroup[]{Partial.UserGroup.ID,
				Partial.UserGroup.PARENT(new Partial.UserGroup[]{Partial.UserGroup.ID}),
				Partial.UserGroup.PROJECT_ROLES(new Partial.ProjectRole[]{Partial.ProjectRole.ID})}));
	}

	/**
	 * Raw, unchecked cast of the client's page to Page<UserGroupJSON>.
	 */
	@Override
	protected Page<UserGroupJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.UserGroup> partial) {
		return (Page) getClient().getUserGroupPage(filter, partial);
	}

	@Override
	protected UserGroupJSON fetchItem(String id, FieldPartial<Partial.UserGroup> partial) {
		return getClient().getUserGroup(id, partial);
	}

	@Override
	protected FieldPartial<Partial.UserGroup> createPartial(String fieldName) {
		return (FieldPartial) Partial.userGroup(new Partial.UserGroup[]{new Partial.UserGroup(fieldName)});
	}

	@Override
	protected UserGroupJSON doCreate(UserGroupJSON json, FieldPartial<Partial.UserGroup> partial) {
		return getClient().createUserGroup(json, partial);
	}

	@Override
	protected void doUpdate(String id, UserGroupJSON change) {
		getClient().updateUserGroup(id, change);
	}

	@Override
	protected void doDelete(String id) {
		getClient().deleteUserGroup(id);
	}

	@Override
	protected UserGroupJSON toJSON(UserGroup item) {
		return item instanceof UserGroupJSON ? (UserGroupJSON) item : new UserGroupJSON(item);
	}

	/**
	 * Id-only reference DTO. addSubgroup and RemoteAuthModuleDAO.changeAutoJoingGroups send this
	 * instead of a full group.
	 */
	protected UserGroupJSON toJSON(String groupId) {
		UserGroupJSON group = new UserGroupJSON();
		group.setId(groupId);
		return group;
	}

	@Override
	@Deprecated
	protected SpaceRoleJSON doCreateRole(String id, SpaceRoleJSON roleJSON, FieldPartial<Partial.SpaceRole> partial) {
		return getClient().getRolesClient(id).addRole(roleJSON, partial);
	}

	@Override
	protected ProjectRoleJSON doCreateRole(String id, ProjectRoleJSON roleJSON, FieldPartial<Partial.ProjectRole> partial) {
		return getClient().getProjectrolesClient(id).addProjectRole(roleJSON, partial);
	}

	/**
	 * Removal goes through the roles sub-client, the same one the deprecated space-role create
	 * uses.
	 */
	@Override
	protected void doDeleteRole(String id, String roleId) {
		getClient().getRolesClient(id).removeRole(roleId);
	}

	/**
	 * Both groups must exist before the call. An HTTP error from the subgroups sub-client is
	 * wrapped with the parent id, and the sync is skipped because the exception leaves the method
	 * first.
	 */
	public void removeSubgroup(String parentId, String childId) throws DataAccessException {
		getNotNull(parentId);
		getNotNull(childId);
		try {
			getClient().getSubgroupsClient(parentId).removeSubgroup(childId);
		} catch (UniformInterfaceException ex) {
			throw wrapClientException(ex, parentId);
		}
		getRemoteAPI().syncNow();
	}

	/**
	 * Same checks and error wrapping as removeSubgroup. The child is sent as an id-only DTO from
	 * the group DAO held by the remote API, with this DAO's partial for the response.
	 */
	public void addSubgroup(String parentId, String childId) throws DataAccessException {
		getNotNull(parentId);
		getNotNull(childId);
		try {
			getClient().getSubgroupsClient(parentId).addSubgroup(getRemoteAPI().getUserGroupDAO().toJSON(childId), _partial);
		} catch (UniformInterfaceException ex) {
			throw wrapClientException(ex, parentId);
		}
		getRemoteAPI().syncNow();
	}

	/**
	 * Only the user's existence is checked. The group id goes straight to the users sub-client,
	 * and exceptions from it propagate without wrapClientException.
	 */
	public void removeUser(String groupId, String userId) throws DataAccessException {
		getRemoteAPI().getUserDAO().getNotNull(userId);
		getClient().getUsersClient(groupId).removeUser(userId);
		getRemoteAPI().syncNow();
	}

	/**
	 * The user is sent as an id-only UserJSON from the user DAO, with no partial for the response.
	 */
	public void addUser(String groupId, String userId) throws DataAccessException {
		RemoteUserDAO userDAO = getRemoteAPI().getUserDAO();
		userDAO.getNotNull(userId);
		getClient().getUsersClient(groupId).addUser(userDAO.toJSON(userId), null);
		getRemoteAPI().syncNow();
	}

	/**
	 * Asks the root endpoint for the id only, then resolves the full group through get.
	 */
	public UserGroup getRootUserGroup() {
		UserGroupJSON rootGroup = getClient().root((FieldPartial) Partial.userGroup(new Partial.UserGroup[]{Partial.UserGroup.ID}));
		return get(rootGroup.getId());
	}

	/**
	 * Delegates to the permission cache's group query for this id, mirroring the user query in
	 * RemoteUserDAO.
	 */
	public PermissionQuery getPermissionQuery(String authHolderId) {
		return getRemoteAPI().getPermissionCache().group(authHolderId, true);
	}

	private UserGroupClient myClient;

	public UserGroupClient getClient() {
		return myClient;
	}

	public void setClient(UserGroupClient value) {
		myClient = value;
	}
}
