/*
 * Pushes local user groups to Hub in one bulk import. Each local group is then linked to the Hub
 * group the import created, or, when an item fails, to an existing Hub group of the same name. A
 * second pass sends roles and a space for groups that already have a Hub id. Both passes rely on
 * the ExternalHubSyncAdapter passed in to build DTOs, guess spaces and store Hub ids. A group
 * exported by the first pass gets its id stored there, so it can take part in the second pass.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.client.accounts.UserGroupClient;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.importing.client.ImportClient;
import jetbrains.jetpass.importing.client.UsersGroupImportClient;
import jetbrains.jetpass.importing.dto.json.ItemJSON;
import jetbrains.jetpass.importing.dto.json.UserGroupBundleJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupRingExporter {

    protected static Log log = LogFactory.getLog(GroupRingExporter.class);

    private GroupRingSyncAdapter.ExternalHubSyncAdapter adapter;
    private UsersGroupImportClient importClient;

    public GroupRingExporter(GroupRingSyncAdapter.ExternalHubSyncAdapter adapter) {
        this.adapter = adapter;
        // The import client is built once per exporter on top of the accounts client with long
        // timeouts, which the bulk post below uses.
        importClient = new ImportClient(((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).getAccountsClientWithLongTimeouts()).getUsersGroupImportClient();
    }

    public void export(Iterable<Entity> items) {

        try {
            // If Hub has a group named "New Users", its auto-join is switched off before export.
            // Exported groups are also sent with auto-join false; exportAutoJoinFlag in the
            // adapter is what sends true for groups flagged locally.
            UserGroup newUsersgroup = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserGroupDAO().getFirstByName("New Users");
            if (newUsersgroup != null) {
                UserGroupJSON json = new UserGroupJSON();
                json.setAutoJoin(false);
                ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserGroupDAO().update(newUsersgroup.getId(), json);
            }

            final UserGroupBundleJSON bundle = new UserGroupBundleJSON();
            // jsonList and forExport are filled in the same order, one entry each per exported
            // group; the result loop below depends on that pairing.
            final List<UserGroupJSON> jsonList = ListSequence.fromList(new ArrayList<UserGroupJSON>(QueryOperations.getSize(items)));
            List<Entity> forExport = ListSequence.fromList(new ArrayList<Entity>(QueryOperations.getSize(items)));
            for (Entity group : Sequence.fromIterable(items)) {
                // Groups the adapter reports as already exported are left out of both lists.
                if (!(adapter.isExported(group))) {
                    // The copy carries what createGroupDto fills (name, description, icon, roles,
                    // guessed space), and then auto-join is forced to false.
                    UserGroupJSON groupDto = new UserGroupJSON(adapter.createGroupDto(group));
                    groupDto.setAutoJoin(false);
                    ListSequence.fromList(jsonList).addElement(groupDto);
                    ListSequence.fromList(forExport).addElement(group);
                }
            }
            bundle.setGroups(jsonList);
            // When every group is already exported, nothing is posted.
            if (QueryOperations.getSize(forExport) > 0) {
                // Results are consumed in step with forExport: the n-th item belongs to the n-th
                // group. For example, with groups A and B and results [id1, no id], A stores id1
                // and B goes to the name fallback.
                final Iterator<ItemJSON> ids = importClient.post(bundle).getItems().iterator();
                ListSequence.fromList(forExport).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                        ItemJSON result = ids.next();
                        // A result without an id is logged with Hub's message. A Hub group with
                        // the same name, if any, is then linked instead, which also adds the local
                        // group's roles to it.
                        if (result.getId() == null) {
                            if (log.isWarnEnabled()) {
                                log.warn("Can't export user group " + PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()) + " to Hub. Error message: " + result.getMessage());
                            }
                            jetbrains.jetpass.sequence.Sequence<UserGroup> ringGroups = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserGroupDAO().getByName((String) PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
                            if (ringGroups.isNotEmpty()) {
                                adapter.linkExistingGroup(it, ringGroups.first());
                            }
                        } else {
                            adapter.setAssociatedHubId(it, result.getId());
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception stops the rest of the export and is only logged; groups handled before
            // the failure keep their stored ids.
            if (log.isWarnEnabled()) {
                log.warn("Unable to export groups into Hub", e);
            }
        }
    }

    public void exportSpaceRolesForExistingGroups(Iterable<Entity> items) {
        UserGroupClient client = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserGroupDAO().getClient();
        for (Entity group : Sequence.fromIterable(items)) {
            String id = adapter.getAssociatedHubId(group);
            // Groups without a stored Hub id are skipped. Each update has its own try, so one
            // failure does not stop the rest.
            if (id != null) {
                try {
                    UserGroupJSON groupDto = new UserGroupJSON();
                    groupDto.setId(id);
                    groupDto.setRoles(((RoleConverter) ServiceLocator.getBean("roleConverter")).toHubSpaceRolesJson(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUserRoles(group)));
                    // The all-users group is sent without a space; every other group gets the
                    // space guessSpace picks.
                    if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
                        groupDto.setSpace(adapter.guessSpace(group));
                    }
                    client.updateUserGroup(id, groupDto);
                } catch (Exception e) {
                    if (log.isWarnEnabled()) {
                        log.warn("Unable to update group " + PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()) + " in Hub", e);
                    }
                }
            }
        }
    }
}
