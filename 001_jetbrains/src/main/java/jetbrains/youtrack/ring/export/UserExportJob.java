/*
 * Exports all users to Ring in batches. Each user becomes a UserJSON, and the batch is posted as
 * one bundle through the users import client. The Ring id returned for each user is then stored in
 * a RingUserData entity. Group ids come from UserGroupExportJob and login details from
 * AuthProvidersExportJob, so both must have run before this job. YouTrackToRingExportActionJob
 * queues them in that order. The guest user is mapped onto the existing Ring guest's id.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.importing.client.UsersImportClient;
import jetbrains.jetpass.importing.dto.json.ImportReportJSON;
import jetbrains.jetpass.importing.dto.json.UserBundleJSON;
import jetbrains.jetpass.rest.dto.UserJSON;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.profile.RingUserDataImpl;

/**
 * Supplies the item source, the batch sending, the per-item saving and the message context for the
 * EntityExportJob base class.
 */
public class UserExportJob extends EntityExportJob<Entity> {
    private final UsersImportClient client;
    private BaseAccountsClient accountsClient;
    private AuthProvidersExportJob authProvidersExportJob;
    private UserGroupExportJob groupExportJob;

    public UserExportJob(UsersImportClient client, BaseAccountsClient accountsClient, AuthProvidersExportJob authProvidersExportJob, UserGroupExportJob groupExportJob, Entity settings, AtomicBoolean stopped) {
        super("user", settings, stopped);
        this.client = client;
        this.authProvidersExportJob = authProvidersExportJob;
        this.groupExportJob = groupExportJob;
        this.accountsClient = accountsClient;

    }

    @Override
    protected Iterable<Entity> getAllItems() {
        return UserImpl.all();
    }

    @Override
    protected ImportReportJSON send(List<Entity> entities) {
        UserBundleJSON bundle = new UserBundleJSON();
        // The list is presized to the batch size, because exactly one JSON object is added per
        // entity.
        List<UserJSON> jsonList = ListSequence.fromList(new ArrayList<UserJSON>(QueryOperations.getSize(entities)));
        for (Entity u : ListSequence.fromList(entities)) {
            ListSequence.fromList(jsonList).addElement(toUserJSON(u));
        }
        bundle.setUsers(jsonList);
        return client.post(bundle);
    }

    /**
     * Resolves the Ring id in two steps. A guest takes the id of Ring's guest account. If that
     * gives nothing, or the user is not a guest, the id stored in RingUserData is used, and the
     * update flag marks a user that was exported before. With neither, the id stays null.
     */
    private UserJSON toUserJSON(Entity user) {
        UserJSON json = new UserJSON();
        String ringUserId = null;
        boolean isGuest = ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user);
        if (isGuest) {
            UserJSON remoteGuest = accountsClient.getGuest(Partial.user(Partial.User.ID));
            if (remoteGuest != null) {
                ringUserId = remoteGuest.getId();
            }
        }
        boolean update = false;
        // Also reached for a guest when Ring returned no guest or a guest with an empty id.
        if (ringUserId == null || ringUserId.length() == 0) {
            Entity jpData = getRingData(user);
            if (!EntityOperations.equals(jpData, null)) {
                ringUserId = (String) PrimitiveAssociationSemantics.get(jpData, "ringUserId", String.class, null);
                update = true;
            }
        }
        json.setId(ringUserId);

        json.setBanned(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user));
        // Groups without a Ring id are logged and left out by getGroups, so the user is sent
        // without those memberships.
        json.setGroups(groupExportJob.getGroups(user));

        // A guest is sent with only its id, banned flag and groups, with no name or auth details.
        if (!isGuest) {
            json.setName(((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleName(user));
            json.setDetails(authProvidersExportJob.getUserDetails(user, update));
        }
        return json;
    }

    /**
     * Returns the first RingUserData linked to the user, or null when the user was never exported.
     */
    private Entity getRingData(Entity user) {
        return QueryOperations.getFirst(QueryOperations.query(null, "RingUserData", new LinkEqual("user", user)));
    }

    /**
     * Records the Ring id returned for a user. On the first export it creates the RingUserData.
     * Later, it overwrites ringUserId only when the id differs, and otherwise leaves the data
     * unchanged.
     */
    @Override
    protected void saveItem(String id, Entity user) {
        String messageFmt;
        // "<no user>" stands in when the user has no login.
        String login = (String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
        Entity jpData = getRingData(user);
        // Stays empty unless the id changed; unused format arguments are ignored by String.format.
        String oldId = "";
        if (EntityOperations.equals(jpData, null)) {
            RingUserDataImpl.constructor(id, login, user);
            messageFmt = "Exported user %s. Ring id: %s.";
        } else {
            if (notEqualNullSafe(PrimitiveAssociationSemantics.get(jpData, "ringUserId", String.class, null), id)) {
                oldId = (String) PrimitiveAssociationSemantics.get(jpData, "ringUserId", String.class, null);
                PrimitiveAssociationSemantics.set(jpData, "ringUserId", id, String.class);
                // Positional arguments print the old id before the new one: oldId "a" and id "b"
                // give "Ring id changed: a -> b".
                messageFmt = "Updated user %s. Ring id changed: %3$s -> %2$s";
            } else {
               messageFmt = "Updated user %s.";
            }
        }
        MessageContext context = MessageContext.user(user);
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).debug(String.format(messageFmt, context.getPlaceholder(), id, oldId), context, log());
    }

    @Override
    protected MessageContext createContext(Entity entity) {
        return MessageContext.user(entity);
    }

    /**
     * Two nulls count as equal and null against a non-null value as different; for example, (null,
     * "x") gives true and (null, null) gives false.
     */
    private static boolean notEqualNullSafe(Object a, Object b) {
        return (a != null ? !(a.equals(b)) : a != b);
    }
}
