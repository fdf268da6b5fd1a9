/*
 * Binds the generic remote auth-holder DAO to users through UserClient. Each fetch, create, update
 * and delete hook, and each role add or remove, maps to one REST call on the client or on one of
 * its per-user sub-clients. Cached user entries are also stored under every alias id, so a user
 * can be found by any of them. Operations that change the server outside the base hooks (invite,
 * merge, adding or removing user details) call syncNow on the remote API. When they return an
 * item, they read it back through get by id. The client is injected with setClient before use.
 */
package jetbrains.jetpass.dao.remote.api.authority;

import com.sun.jersey.api.client.UniformInterfaceException;

import java.util.ArrayList;
import java.util.List;

import jetbrains.jetpass.api.authority.Profile;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.api.authority.profile.DefaultAvatar;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.UserClient;
import jetbrains.jetpass.dao.api.DataAccessException;
import jetbrains.jetpass.dao.api.authority.UserDAO;
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery;
import jetbrains.jetpass.dao.remote.api.RemoteAuthHolderNamedMutableDAO;
import jetbrains.jetpass.dao.remote.api.RemoteDataStore;
import jetbrains.jetpass.dao.remote.api.RemoteItemData;
import jetbrains.jetpass.rest.dto.DefaultavatarJSON;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.ProfileJSON;
import jetbrains.jetpass.rest.dto.ProjectRoleJSON;
import jetbrains.jetpass.rest.dto.SpaceRoleJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.jetpass.sequence.impl.IterableSequence;
import jetbrains.jetpass.sequence.impl.TransformFunction;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteUserDAO extends RemoteAuthHolderNamedMutableDAO<User, UserJSON, Partial.User>
		implements UserDAO {
	public RemoteUserDAO() {
		// The base partial asks for the user's id, its alias ids, the ids of its groups and
		// project roles, and the profile with no sub-fields listed.
		super((FieldPartial) Partial.user(new Partial.User[]{Partial.User.ID, Partial.User.ALIAS_IDS,
				Partial.User.GROUPS(new Partial.UserGroup[]{Partial.UserGroup.ID}),
				Partial.User.PROJECT_ROLES(new Partial.ProjectRole[]{Partial.ProjectRole.ID}),
				Partial.User.PROFILE(new Partial.Profile[0])}));
	}

	/**
	 * Raw cast of the client's page to Page<UserJSON>. It is unchecked and relies on the client
	 * returning user DTOs.
	 */
	@Override
	protected Page<UserJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.User> partial) {
		return (Page) getClient().getUserPage(filter, partial);
	}

	@Override
	protected UserJSON fetchItem(String id, FieldPartial<Partial.User> partial) {
		return getClient().getUser(id, partial);
	}

	@Override
	protected FieldPartial<Partial.User> createPartial(String fieldName) {
		return (FieldPartial) Partial.user(new Partial.User[]{new Partial.User(fieldName)});
	}

	@Override
	protected UserJSON doCreate(UserJSON json, FieldPartial<Partial.User> partial) {
		return getClient().createUser(json, partial);
	}

	@Override
	protected void doUpdate(String id, UserJSON change) {
		getClient().updateUser(id, change);
	}

	@Override
	protected void doDelete(String id) {
		getClient().deleteUser(id);
	}

	/**
	 * Example: a user with id "u1" and alias ids "a1" and "a2" ends up under three keys, all
	 * pointing to the same RemoteItemData the base class returned. When data is null, the base
	 * result is returned without any alias indexing.
	 */
	@Nullable
	@Override
	protected RemoteItemData<User, UserJSON> putRemoteItem(RemoteDataStore<User, UserJSON> store, @Nullable UserJSON data, FieldPartial<Partial.User> partial) {
		final RemoteItemData<User, UserJSON> itemData = super.putRemoteItem(store, data, partial);
		if (data != null) {
			// Also index the item under each of its alias ids.
			final Iterable<String> aliasIds = data.getAliasIds();
			if (aliasIds != null) {
				for (String aliasId : aliasIds) {
					store.putData(aliasId, itemData);
				}
			}
		}
		return itemData;
	}

	@Override
	protected void removeRemoteItem(RemoteDataStore<User, UserJSON> store, String itemId) {
	}

	/**
	 * Reuses a UserJSON as is and copies any other User into a new one.
	 */
	@Override
	protected UserJSON toJSON(User item) {
		return item instanceof UserJSON ? (UserJSON) item : new UserJSON(item);
	}

	/**
	 * Builds a reference DTO carrying only the id. It is used where the server only needs to know
	 * which user is meant, as in RemoteUserGroupDAO.addUser.
	 */
	protected UserJSON toJSON(String userId) {
		UserJSON user = new UserJSON();
		user.setId(userId);
		return user;
	}

	/**
	 * Invites a single email address. Returns null when the server returns no user. Otherwise it
	 * takes the first returned user, syncs, and re-reads that user through get.
	 */
	public User invite(String email) throws DataAccessException {
		List<String> emailList;
		emailList = new ArrayList<String>();
		emailList.add(email);
		List<UserJSON> invited = getClient().invite(emailList, null, _partial);
		User user = null;
		if (!invited.isEmpty()) {
			UserJSON json = invited.get(0);
			getRemoteAPI().syncNow();
			user = get(json.getId());
		}
		return user;
	}

	/**
	 * Space roles are created through the roles sub-client of the user id; the project-role
	 * overload below uses the projectroles sub-client.
	 */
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
	 * Deletion always goes through the roles sub-client, the same one the space-role overload of
	 * doCreateRole uses.
	 */
	@Override
	protected void doDeleteRole(String id, String roleId) {
		getClient().getRolesClient(id).removeRole(roleId);
	}

	/**
	 * The guest endpoint is asked only for the DAO's partial. The returned id is then resolved
	 * through get, so the result comes from the DAO's own lookup rather than from the raw DTO.
	 */
	public User getGuest() {
		UserJSON guest = getClient().guest(_partial);
		return get(guest.getId());
	}

	/**
	 * Confirms the user exists, converts the details with the details DAO, and posts them under
	 * that user's details sub-client. The sync runs before dao.get(created.getId()), the same
	 * order invite and merge use.
	 */
	public UserDetails addUserDetails(String userId, UserDetails userDetails) throws DataAccessException {
		getNotNull(userId);
		RemoteUserDetailsDAO dao = getRemoteAPI().getUserDetailsDAO();
		DetailsJSON created = getClient().getUserdetailsClient(userId).addUserDetail(dao.toJSON(userDetails), dao.getDefaultPartial());
		getRemoteAPI().syncNow();
		return dao.get(created.getId());
	}

	/**
	 * Each input user is converted with toJSON before the call. The merge response is requested
	 * with the id only, and that id is read back through get after syncing, so the returned User
	 * is the DAO's view of the merged result.
	 */
	public User merge(Iterable<User> users, String login, String name, String email, String jabber, Boolean banned) throws DataAccessException {
		List<UserJSON> list = new IterableSequence<User>(users).select(new TransformFunction<User, UserJSON>() {
			@Override
			public UserJSON transform(User it) {
				return toJSON(it);
			}
		}).toListSequence().toList();
		String mergedId = getClient().merge(login, name, email, jabber, banned, list.toArray(new UserJSON[list.size()]), (FieldPartial) Partial.user(new Partial.User[]{Partial.User.ID})).getId();
		getRemoteAPI().syncNow();
		return get(mergedId);
	}

	/**
	 * Delegates to the permission cache's user query for this id; groups use the group query in
	 * RemoteUserGroupDAO.
	 */
	public PermissionQuery getPermissionQuery(String authHolderId) {
		return getRemoteAPI().getPermissionCache().user(authHolderId, true);
	}

	/**
	 * Checks the user exists, removes one details entry from it by id, then syncs.
	 */
	public void removeUserDetails(String userId, String userDetailsId) throws DataAccessException {
		getNotNull(userId);
		getClient().getUserdetailsClient(userId).removeUserDetail(userDetailsId);
		getRemoteAPI().syncNow();
	}

	/**
	 * Sends the profile as a ProfileJSON and returns the client's answer. Jersey HTTP errors are
	 * wrapped with the user id, as resolve does in RemoteAuthModuleDAO.
	 */
	public Profile verifyContact(String userId, Profile profile) throws DataAccessException {
		getNotNull(userId);
		try {
			return getClient().verifyContact(userId, new ProfileJSON(profile), null);
		} catch (UniformInterfaceException ex) {
			throw wrapClientException(ex, userId);
		}
	}

	/**
	 * Returns the DTO created with this instance; every caller gets the same object.
	 */
	@NotNull
	public DefaultAvatar getDefaultAvatar() {
		if (defaultAvatar == null) {
			throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", new Object[]{"jetbrains/jetpass/dao/remote/api/authority/RemoteUserDAO", "getDefaultAvatar"}));
		}
		return defaultAvatar;
	}

	private DefaultavatarJSON defaultAvatar = new DefaultavatarJSON();
	private UserClient myClient;

	/**
	 * Set only through setClient; every REST hook above reads it through this getter.
	 */
	public UserClient getClient() {
		return myClient;
	}

	public void setClient(UserClient value) {
		myClient = value;
	}
}
