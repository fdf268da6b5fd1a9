/*
 * Connects the generic remote mutable DAO to user details records through UserDetailClient,
 * forwarding each fetch, create, update and delete hook to one REST call. getDetails filters the
 * full item sequence by owning user id on the client side. Item accessors are looked up by the
 * DTO's exact class in a map that the constructor leaves empty. RemoteUserDAO uses this DAO's
 * toJSON and default partial when it attaches details to a user.
 */
package jetbrains.jetpass.dao.remote.api.authority;

import java.util.HashMap;
import java.util.Map;

import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.client.accounts.UserDetailClient;
import jetbrains.jetpass.dao.api.authority.UserDetailsDAO;
import jetbrains.jetpass.dao.remote.api.RemoteItemAccessor;
import jetbrains.jetpass.dao.remote.api.RemoteMutableDAO;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.sequence.Sequence;
import jetbrains.jetpass.sequence.impl.EmptySequence;
import jetbrains.jetpass.sequence.impl.FilterFunction;
import jetbrains.mps.webr.rpc.rest.json.common.runtime.Page;

public class RemoteUserDetailsDAO extends RemoteMutableDAO<UserDetails, DetailsJSON, Partial.Details>
		implements UserDetailsDAO {
	private Map<Class<? extends DetailsJSON>, RemoteItemAccessor> myDetailsRemoteItemAccessor;

	public RemoteUserDetailsDAO() {
		// The base partial names only the details id.
		super((FieldPartial) Partial.details(new Partial.Details[]{Partial.Details.ID}));
		setDetailsRemoteItemAccessor(new HashMap<Class<? extends DetailsJSON>, RemoteItemAccessor>());
	}

	/**
	 * Raw, unchecked cast of the client's page to Page<DetailsJSON>.
	 */
	@Override
	protected Page<DetailsJSON> fetchPage(BaseFilter filter, FieldPartial<Partial.Details> partial) {
		return (Page) getClient().getUserDetailPage(filter, partial);
	}

	@Override
	protected DetailsJSON fetchItem(String id, FieldPartial<Partial.Details> partial) {
		return getClient().getUserDetail(id, partial);
	}

	@Override
	protected FieldPartial<Partial.Details> createPartial(String fieldName) {
		return (FieldPartial) Partial.details(new Partial.Details[]{new Partial.Details(fieldName)});
	}

	@Override
	protected DetailsJSON doCreate(DetailsJSON json, FieldPartial<Partial.Details> partial) {
		return getClient().createUserDetail(json, partial);
	}

	@Override
	protected void doUpdate(String id, DetailsJSON change) {
		getClient().updateUserDetail(id, change);
	}

	@Override
	protected void doDelete(String id) {
		getClient().deleteUserDetail(id);
	}

	/**
	 * A DetailsJSON is reused as is; any other UserDetails is copied into a new DTO.
	 */
	@Override
	protected DetailsJSON toJSON(UserDetails item) {
		return item instanceof DetailsJSON ? (DetailsJSON) item : new DetailsJSON(item);
	}

	/**
	 * Returns the argument unchanged; nothing is fetched or merged.
	 */
	public UserDetails resolveUserDetails(UserDetails prototype) {
		return prototype;
	}

	/**
	 * A null user, or a user without an id, gives an empty sequence without touching the store.
	 * Otherwise every details item is scanned and kept when its user's id equals the given one.
	 */
	public Sequence<UserDetails> getDetails(final User user) {
		if (user == null || user.getId() == null) {
			return (Sequence) EmptySequence.getInstance();
		}
		return getAllItems().where(new FilterFunction<UserDetails>() {
			public boolean matches(UserDetails it) {
				return nullSafeEquals(user.getId(), it.getUser().getId());
			}
		});
	}

	/**
	 * Keyed by dto.getClass(); a DTO class with no entry yields null.
	 */
	@Override
	public RemoteItemAccessor<UserDetails, DetailsJSON> getItemAccessor(DetailsJSON dto) {
		return getDetailsRemoteItemAccessor().get(dto.getClass());
	}

	/**
	 * Null-tolerant equality: two nulls match, and a null never matches a non-null value.
	 */
	private static boolean nullSafeEquals(Object left, Object right) {
		return left != null ? left.equals(right) : left == right;
	}

	private UserDetailClient myClient;

	public UserDetailClient getClient() {
		return myClient;
	}

	public void setClient(UserDetailClient value) {
		myClient = value;
	}

	public Map<Class<? extends DetailsJSON>, RemoteItemAccessor> getDetailsRemoteItemAccessor() {
		return myDetailsRemoteItemAccessor;
	}

	private void setDetailsRemoteItemAccessor(Map<Class<? extends DetailsJSON>, RemoteItemAccessor> value) {
		myDetailsRemoteItemAccessor = value;
	}
}
