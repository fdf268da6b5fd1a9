/*
 * Exports all user groups to Ring in batches and keeps the returned Ring id in each group's
 * ringGroupId attribute. Each group is converted to a UserGroupJSON with its name, description,
 * auto-join flag and, if it has one, an icon encoded as a data URI. The bundle is posted through
 * the group import client. getGroups also serves UserExportJob: it turns a user's group
 * memberships into references holding only Ring ids. For that reason this job must finish before
 * users are exported.
 */
package jetbrains.youtrack.ring.export;

import com.intellij.hub.core.data.uri.DataURI;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.importing.client.UsersGroupImportClient;
import jetbrains.jetpass.importing.dto.json.ImportReportJSON;
import jetbrains.jetpass.importing.dto.json.UserGroupBundleJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserGroupExportJob extends EntityExportJob<Entity> {
    private final UsersGroupImportClient client;

    public UserGroupExportJob(UsersGroupImportClient client, Entity settings, AtomicBoolean stopped) {
        super("user group", settings, stopped);
        this.client = client;
    }

    @Override
    protected Iterable<Entity> getAllItems() {
        // Every UserGroup entity is exported, with no filtering.
        return QueryOperations.queryGetAll("UserGroup");
    }

    @Override
    protected ImportReportJSON send(List<Entity> entities) {
        UserGroupBundleJSON groupBundle = new UserGroupBundleJSON();
        List<UserGroupJSON> groupsJsonList = ListSequence.fromList(new ArrayList<UserGroupJSON>(QueryOperations.getSize(entities)));
        for (Entity group : ListSequence.fromList(entities)) {
            ListSequence.fromList(groupsJsonList).addElement(toGroupJSON(group));
        }
        groupBundle.setGroups(groupsJsonList);
        return client.post(groupBundle);
    }

    private UserGroupJSON toGroupJSON(Entity group) {
        UserGroupJSON json = new UserGroupJSON();
        // The id is null for a group never exported, and the stored Ring id once it has been.
        json.setId((String) PrimitiveAssociationSemantics.get(group, "ringGroupId", String.class, null));
        // A group with no stored name is sent under the localized name of the all-users group.
        json.setName((String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
        json.setDescription((String) PrimitiveAssociationSemantics.get(group, "description", String.class, null));

        // Auto-join mirrors the addNewUser flag and stays null when that flag is unset.
        json.setAutoJoin((Boolean) PrimitiveAssociationSemantics.get(group, "addNewUser", Boolean.class, null));

        //noinspection ConstantConditions
        if (!EntityOperations.equals(AssociationSemantics.getToOne(group, "icon"), null)) {
            json.setIconUrl(getIconDataURI(group));
        }
        return json;
    }

    /**
     * Encodes the icon's mime type and binary content into a data URI. On an IOException the
     * warning goes to the class logger, not to the export log, and null is returned, so the group
     * is exported without an icon.
     */
    private String getIconDataURI(Entity group) {
        try {
            DataURI dataURI = new DataURI((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(group, "icon"), "mimeType", String.class, null), PrimitiveAssociationSemantics.getBlob(AssociationSemantics.getToOne(group, "icon"), "content"));
            return dataURI.getDataURI();
        } catch (IOException e) {
            if (log.isWarnEnabled()) {
                log.warn("Can't export icon", e);
            }
            return null;
        }
    }

    @Override
    protected void saveItem(String id, Entity group) {
        String message;
        String groupName = (String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
        String oldId = (String) PrimitiveAssociationSemantics.get(group, "ringGroupId", String.class, null);
        String newId = id;
        // A null or empty old id means a first export: the new id is stored. A different old id is
        // overwritten. An equal id is kept unchanged.
        if (oldId == null || oldId.length() == 0) {
            message = "saved - new id: " + newId + "";
            PrimitiveAssociationSemantics.set(group, "ringGroupId", newId, String.class);
        } else {
            if (notEqualNullSafe(oldId, newId)) {
                PrimitiveAssociationSemantics.set(group, "ringGroupId", newId, String.class);
                message = "updated - id changed: " + oldId + " -> " + newId + "";
            } else {
                message = "updated - id preserved";
            }
        }
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).debug("User group: " + groupName + ": " + message, log());
    }

    @Override
    protected MessageContext createContext(Entity entity) {
        return MessageContext.group(entity);
    }

    /**
     * Builds id-only group references for a user. A group with no Ring id is logged as an error
     * and skipped, so the result can hold fewer entries than the user's memberships, or none.
     */
    public Iterable<UserGroupJSON> getGroups(Entity user) {
        List<UserGroupJSON> groups = ListSequence.fromList(new ArrayList<UserGroupJSON>());
        for (Entity group : Sequence.fromIterable(AssociationSemantics.getToMany(user, "groups"))) {
            String groupExternalId = (String) PrimitiveAssociationSemantics.get(group, "ringGroupId", String.class, null);
            if (groupExternalId != null && groupExternalId.length() > 0) {
                UserGroupJSON remoteGroup = new UserGroupJSON();
                remoteGroup.setId(groupExternalId);
                ListSequence.fromList(groups).addElement(remoteGroup);
            } else {
                MessageContext context = MessageContext.group(group);
                ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).error("Group " + context.getPlaceholder() + " has no link with a Ring group.", context, log());
            }
        }
        return groups;
    }

    /**
     * Same null handling as in UserExportJob: two nulls are equal, and null against a value
     * differs.
     */
    private static boolean notEqualNullSafe(Object a, Object b) {
        return (a != null ? !(a.equals(b)) : a != b);
    }

    /**
     * The Commons Logging logger behind the static field log, which is distinct from the log()
     * method that returns the export log entity.
     */
    protected static Log log = LogFactory.getLog(UserGroupExportJob.class);
}
