/*
 * Links local user entities to Hub (Ring) users and pushes local user changes to Hub. get()
 * returns ExternalHubSyncAdapter when user import or permission management is enabled, and
 * otherwise a base instance. The base instance overrides only the id-association methods and has
 * an empty updateWithPassword. The association lives in a RingUserData entity tied to the user.
 * add creates the remote user, stores the returned id through setAssociatedHubId and then triggers
 * a sync. Updates rebuild the whole user DTO from the local entity, send it, and then push login
 * details only to the Hub detail records that match this user.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.intellij.hub.core.data.uri.DataURI;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.main.HubPermissionManagementFeatureFlag;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.jetpass.api.Service;
import jetbrains.jetpass.api.authority.details.UserDetails;
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.rest.dto.AvatarJSON;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.GravatarJSON;
import jetbrains.jetpass.rest.dto.JabberJSON;
import jetbrains.jetpass.rest.dto.ProfileJSON;
import jetbrains.jetpass.rest.dto.UrlavatarJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.profile.RingUserDataImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserRingSyncAdapter extends AbstractEntityRingSyncAdapter<Entity> {

    /**
     * Plain instance: it overrides none of add, update or remove, so those come from the parent
     * class, and its updateWithPassword does nothing.
     */
    private static UserRingSyncAdapter DO_NOTHING = new UserRingSyncAdapter();
    /**
     * Hub-backed variant that get() returns when either feature flag is on.
     */
    private static UserRingSyncAdapter EXPORT_TO_RING = new ExternalHubSyncAdapter();
    protected static Log log = LogFactory.getLog(UserRingSyncAdapter.class);

    @Override
    protected void setAssociatedHubId(Entity youtrackUser, String ringId) {
        final String login = (String) PrimitiveAssociationSemantics.get(youtrackUser, "login", String.class, "<no user>");

        // Finds the link entity by querying on its user link, not through the user's ringData
        // association that getAssociatedHubId reads.
        Entity jpData = QueryOperations.getFirst(QueryOperations.query(null, "RingUserData", new LinkEqual("user", youtrackUser)));
        String messageFmt;

        final String oldId;
        // Three cases: no link entity, so one is created; a stored id that differs, so it is
        // overwritten; the same id, so only the log line is written.
        if (EntityOperations.equals(jpData, null)) {
            RingUserDataImpl.constructor(ringId, login, youtrackUser);
            messageFmt = "Set Ring data for user %s. Ring id: %s.";
            // oldId gets a value so the format call always has a third argument, even though this
            // message never uses it.
            oldId = "";
        } else if (notEqualObjects(PrimitiveAssociationSemantics.get(jpData, "ringUserId", String.class, null), ringId)) {
            oldId = (String) PrimitiveAssociationSemantics.get(jpData, "ringUserId", String.class, null);
            PrimitiveAssociationSemantics.set(jpData, "ringUserId", ringId, String.class);
            // %3$s is the old id and %2$s the new one, so login u1 moving from a1 to b2 logs
            // "Updated user u1. Ring id changed: a1 -> b2".
            messageFmt = "Updated user %s. Ring id changed: %3$s -> %2$s";
        } else {
            messageFmt = "Updated user %s.";
            oldId = "";
        }
        // The guard skips the String.format work when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(String.format(messageFmt, PrimitiveAssociationSemantics.get(youtrackUser, "login", String.class, "<no user>"), ringId, oldId));
        }
    }

    @Override
    public String getAssociatedHubId(Entity youtrackUser) {
        // Reads through the user's ringData association and its ringUserId property.
        return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(youtrackUser, "ringData"), "ringUserId", String.class, null);
    }

    @Override
    public void clearAssociatedHubId(Entity youtrackUser) {
        // Only the local link entity is removed; nothing is sent to Hub.
        if (!EntityOperations.equals(AssociationSemantics.getToOne(youtrackUser, "ringData"), null)) {
            EntityOperations.remove(AssociationSemantics.getToOne(youtrackUser, "ringData"));
        }
    }

    /**
     * Empty in the base adapter; only ExternalHubSyncAdapter sends anything.
     */
    public void updateWithPassword(Entity user) {
    }

    public void registerHubEventListeners() {
        // Uses the same two flags as get(), so listeners are registered exactly when the exporting
        // adapter is in use.
        if (!isUserImportEnabled() && !isPermissionManagementEnabled()) {
            if (log.isInfoEnabled()) {
                log.info("Skipping Hub event listeners for users - feature flag is disabled");
            }
        } else {
            ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDAO().addListener(new UserRingEventListener());
        }
    }

    public static UserRingSyncAdapter get() {
        return isUserImportEnabled() || isPermissionManagementEnabled() ? EXPORT_TO_RING : DO_NOTHING;
    }

    private static boolean notEqualObjects(Object a, Object b) {
        // Null-aware inequality: two nulls count as equal, and null against a non-null value
        // counts as unequal.
        return a != null ? !a.equals(b) : a != b;
    }

    /**
     * Sends creates, updates, deletes and bulk exports of users to the Hub remote API.
     */
    static class ExternalHubSyncAdapter extends UserRingSyncAdapter {

        @Override
        public String add(final Entity user) {
            try {
                // The DTO is built first and then given the converter's user details, and
                // createUser returns the Hub user whose id becomes the local link.
                UserJSON userJson = createUserDto(user);
                final UserDetailsConverter converter = (UserDetailsConverter) ServiceLocator.getBean("userDetailsConverter");
                userJson.setDetails(converter.getUserDetails(user));
                String ringId = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDAO().getClient().createUser(userJson, null).getId();

                setAssociatedHubId(user, ringId);
                if (log.isDebugEnabled()) {
                    log.debug("Ring id " + ringId + " saved for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
                }
                ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).syncNow();
                return ringId;
            } catch (Exception e) {
                if (log.isWarnEnabled()) {
                    log.warn("Following user cannot be exported to hub:  " + ((DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(user, "User")).getDisplayName(user)), e);
                }
                return null;
            }
        }

        @Override
        public void bulkExport(Iterable<Entity> entities) {
            new UserRingExporter(this).export(entities);
            // Roles are exported in a second pass over the same entities, only when this system
            // property is set to any value.
            if (System.getProperty("jetbrains.youtrack.ring.addRolesToExportedData") != null) {
                new UserRingExporter(this).exportSpaceRolesForExistingUsers(entities);
            }
        }

        private AvatarJSON createAvatarJson(final Entity user) {
            Object avatar = null;
            // With no avatar, the bundled default GIF is used. A GRAvatar becomes a Gravatar keyed
            // by the user's email. A FileAvatar becomes a PNG data URI of the stored file. Any
            // other avatar type leaves the result null.
            if (!EntityOperations.equals(AssociationSemantics.getToOne(user, "avatar"), null)) {
                if (DnqUtils._instanceOf(AssociationSemantics.getToOne(user, "avatar"), "GRAvatar")) {
                    avatar = new GravatarJSON();
                    castToGravatar(avatar, GravatarJSON.class).setEmail((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null));
                } else {
                    if (DnqUtils._instanceOf(AssociationSemantics.getToOne(user, "avatar"), "FileAvatar")) {
                        try {
                            // The object is created before the blob is read, so if reading fails
                            // the result is a UrlavatarJSON with no URL rather than null.
                            avatar = new UrlavatarJSON();
                            Entity fileAvatar = DnqUtils.as(AssociationSemantics.getToOne(user, "avatar"), "FileAvatar");
                            castToUrlavatar(avatar, UrlavatarJSON.class).setAvatarUrl(new DataURI(
                                    "image/png",
                                    PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(fileAvatar, "file"), "content")
                            ).getDataURI());
                        } catch (Exception e) {
                            if (log.isWarnEnabled()) {
                                log.warn("Could not upload to Hub avatar for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), e);
                            }
                        }
                    }
                }
            } else {
                try {
                    avatar = new UrlavatarJSON();
                    // The default image is loaded as a classpath resource through
                    // MetaDataRingSyncAdapter's class loader.
                    ClassLoader loader = MetaDataRingSyncAdapter.class.getClassLoader();
                    castToUrlavatarDefault(avatar, UrlavatarJSON.class).setAvatarUrl(new DataURI("image/gif", loader.getResourceAsStream(("smartui/img/youPicture.gif"))).getDataURI());
                } catch (Exception e) {
                    if (log.isWarnEnabled()) {
                        log.warn("Could not upload to Hub default avatar for user " + PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"), e);
                    }
                }
            }
            // May be null, and profile.setAvatar receives it as is.
            return (AvatarJSON) avatar;
        }

        UserJSON createUserDto(final Entity user) {
            UserJSON userJson = new UserJSON();
            // The banned state and display name come from the User persistent class, not from raw
            // properties.
            userJson.setBanned(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user));
            userJson.setName(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user));
            ProfileJSON profile = new ProfileJSON();
            JabberJSON jabber = new JabberJSON();
            jabber.setJabber((String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null));
            profile.setJabber(jabber);
            profile.setAvatar(createAvatarJson(user));
            userJson.setProfile(profile);

            final List<UserGroupJSON> userGroups = new ArrayList<UserGroupJSON>();
            // Each local group is mapped to its Hub id. A group with no id is exported right away,
            // so building a DTO can create groups in Hub.
            Sequence.fromIterable(AssociationSemantics.getToMany(user, "groups")).visitAll(new IVisitor<Entity>() {
                @Override
                public void visit(Entity it) {
                    UserGroupJSON userGroupImpl = new UserGroupJSON();
                    String ringGroupId = GroupRingSyncAdapter.get().getAssociatedHubId(it);
                    if (ringGroupId == null) {
                        ringGroupId = GroupRingSyncAdapter.get().export(it);
                    }
                    userGroupImpl.setId(ringGroupId);
                    userGroups.add(userGroupImpl);
                }
            });
            // The all-users group is always appended. Its id is looked up but never exported here,
            // so it carries whatever id is already associated.
            UserGroupJSON userGroupImpl = new UserGroupJSON();
            String ringGroupId = GroupRingSyncAdapter.get().getAssociatedHubId(((Entity) ServiceLocator.getBean("allUsersGroup")));
            userGroupImpl.setId(ringGroupId);
            userGroups.add(userGroupImpl);

            // Roles are sent only when Hub permission management is on. Root users are converted
            // with the root-space variant of the role converter.
            if (((HubPermissionManagementFeatureFlag) ServiceLocator.getBean("hubPermissionManagementFeatureFlag")).isEnabled()) {
                final RoleConverter roleConverter = (RoleConverter) ServiceLocator.getBean("roleConverter");

                userJson.setRoles(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isRoot(user) ?
                        roleConverter.toHubRootSpaceRolesJson(AssociationSemantics.getToMany(user, "userRoles")) :
                        roleConverter.toHubSpaceRolesJson(AssociationSemantics.getToMany(user, "userRoles")));
            }

            userJson.setGroups(userGroups);
            return userJson;
        }

        @Override
        public void update(Entity user) {
            LoginuserdetailsJSON details = ((UserDetailsConverter) ServiceLocator.getBean("userDetailsConverter")).getLoginuserdetailsJSON(user);
            // The password is cleared so that a plain update never overwrites the Hub password;
            // updateWithPassword sends the details unchanged.
            details.setPassword(null);
            updateHubUser(user, details);
        }

        @Override
        public void updateWithPassword(Entity user) {
            updateHubUser(user, ((UserDetailsConverter) ServiceLocator.getBean("userDetailsConverter")).getLoginuserdetailsJSON(user));
        }

        private void updateHubUser(Entity user, LoginuserdetailsJSON localDetails) {
            // The Hub id is resolved before any remote call is made.
            String id = getAssociatedHubIdOrFail(user);
            UserJSON userJson = createUserDto(user);
            // The profile email comes from the login details rather than from the DTO built from
            // the entity.
            userJson.getProfile().setEmail(localDetails.getEmail());
            ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDAO().getClient().updateUser(id, userJson);
            // Fetches the Hub user's detail records using the page call with both arguments null.
            List<? extends UserDetails> details = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDAO().getClient().getUserdetailsClient(id).getUserDetailPage(null, null).getItems();
            for (UserDetails singleDetails : ListSequence.fromList(details)) {
                // Only login-type details are considered, and of those only the ones that
                // credentialsMatch accepts are overwritten with the local details.
                if (singleDetails instanceof LoginuserdetailsJSON) {
                    LoginuserdetailsJSON hubDetails = castToLoginuserdetails(singleDetails, LoginuserdetailsJSON.class);
                    if (credentialsMatch(hubDetails, user)) {
                        ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDetailsDAO().getClient().updateUserDetail(hubDetails.getId(), localDetails);
                    }
                }
            }
        }

        private boolean credentialsMatch(LoginuserdetailsJSON hubDetails, Entity localUser) {
            Service service = hubDetails.getOriginService();
            EmailJSON email = hubDetails.getEmail();
            // A detail counts as belonging to this service when its origin service id equals the
            // serviceId stored in ringSettings.
            boolean fromCurrentService = service != null && ((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("ringSettings")), "serviceId", String.class, null)).equals(service.getId());
            boolean emailsEqual = email != null && email.getEmail().equals(PrimitiveAssociationSemantics.get(localUser, "email", String.class, null));
            // Either test is enough. A detail from another service whose email equals the local
            // user's email is still overwritten.
            return fromCurrentService || emailsEqual;
        }

        /**
         * Deletes the Hub user by its associated id; the local link entity is left untouched here.
         */
        @Override
        public void remove(Entity user) {
            ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserDAO().getClient().deleteUser(getAssociatedHubIdOrFail(user));
        }

        /**
         * Returns the object typed as T, or null when it is not an instance. The other cast
         * helpers below work the same way.
         */
        private static <T> T castToGravatar(Object o, Class<T> type) {
            return type.isInstance(o) ? (T) o : null;
        }

        private static <T> T castToUrlavatar(Object o, Class<T> type) {
            return type.isInstance(o) ? (T) o : null;
        }

        private static <T> T castToUrlavatarDefault(Object o, Class<T> type) {
            return type.isInstance(o) ? (T) o : null;
        }

        private static <T> T castToLoginuserdetails(Object o, Class<T> type) {
            return type.isInstance(o) ? (T) o : null;
        }
    }
}
