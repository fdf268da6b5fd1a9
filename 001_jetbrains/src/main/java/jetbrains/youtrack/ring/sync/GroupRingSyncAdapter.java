/*
 * Links local user groups to Hub groups by storing the Hub id in the "ringGroupId" property, and
 * picks one of two behaviours from feature flags. The base class only reads, writes and clears
 * that id and registers the Hub event listener; its exportAutoJoinFlag does nothing.
 * ExternalHubSyncAdapter adds the Hub side: creating or linking groups, bulk export through
 * GroupRingExporter, updates, removal and auto-join export. It builds the Hub payload in
 * createGroupDto, which picks a project space with guessSpace. get() returns one of two shared
 * instances, so callers need not test the flags themselves.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.intellij.hub.core.data.uri.DataURI;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.IOException;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.security.SpaceRole;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.rest.dto.SpaceJSON;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.sequence.Sequence;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupRingSyncAdapter extends AbstractEntityRingSyncAdapter<Entity> {

    /**
     * DO_NOTHING is the plain base class and EXPORT_TO_RING the Hub-writing subclass; get() hands
     * out one of these two shared instances.
     */
    private static GroupRingSyncAdapter DO_NOTHING = new GroupRingSyncAdapter();
    private static GroupRingSyncAdapter EXPORT_TO_RING = new ExternalHubSyncAdapter();

    protected static Log log = LogFactory.getLog(GroupRingSyncAdapter.class);

    public void registerHubEventListeners() {
        // Same condition as get(): either flag enables the listener. With both flags off, Hub
        // group changes are not mirrored and a warning is logged.
        if (isUserImportEnabled() || isPermissionManagementEnabled()) {
            ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserGroupDAO().addListener(new GroupRingEventListener());
        } else {
            if (log.isWarnEnabled()) {
                log.warn("Skipping Hub event listeners for user groups - feature flag is disabled");
            }
        }
    }

    @Override
    protected void setAssociatedHubId(Entity youtrackEntity, String ringId) {
        // Stored as a plain string property; getAssociatedHubId returns null while it is unset,
        // and clearAssociatedHubId writes null.
        PrimitiveAssociationSemantics.set(youtrackEntity, "ringGroupId", ringId, String.class);
    }

    @Override
    public String getAssociatedHubId(Entity youtrackEntity) {
        return (String) PrimitiveAssociationSemantics.get(youtrackEntity, "ringGroupId", String.class, null);
    }

    @Override
    public void clearAssociatedHubId(Entity youtrackEntity) {
        PrimitiveAssociationSemantics.set(youtrackEntity, "ringGroupId", null, String.class);
    }

    /**
     * A no-op here, so with both flags off no auto-join flags are sent; ExternalHubSyncAdapter
     * overrides it.
     */
    public void exportAutoJoinFlag(Iterable<Entity> groups) {
    }

    public static GroupRingSyncAdapter get() {
        // Flags are read on each call. Objects that keep the result, such as the adapter field of
        // GroupRingEventListener, keep the instance chosen when they were built.
        return (isPermissionManagementEnabled() || isUserImportEnabled()) ? EXPORT_TO_RING : DO_NOTHING;
    }


    static class ExternalHubSyncAdapter extends GroupRingSyncAdapter {

        /**
         * Hub groups with the local name are looked up first; if any exist, the first is linked
         * instead of creating a second one, and its id is returned. Otherwise a new Hub group is
         * created from createGroupDto and its id stored. Any exception is logged with the display
         * name and null is returned, leaving the local group unlinked.
         */
        @Override
        public String add(Entity group) {
            try {
                Sequence<UserGroup> ringGroups = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserGroupDAO().getByName((String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
                if (ringGroups.isNotEmpty()) {
                    return linkExistingGroup(group, ringGroups.first());
                }
                UserGroup ringGroup = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserGroupDAO().create(createGroupDto(group));
                setAssociatedHubId(group, ringGroup.getId());
                return ringGroup.getId();
            } catch (Exception e) {
                if (log.isWarnEnabled()) {
                    log.warn("Following user group cannot be exported to hub:  " + DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(group, "UserGroup").getDisplayName(group), e);
                }
                return null;
            }
        }

        @Override
        public void bulkExport(Iterable<Entity> items) {
            // A fresh exporter is built on each call and uses this adapter's isExported,
            // createGroupDto, guessSpace and linkExistingGroup.
            GroupRingExporter exporter = new GroupRingExporter(this);
            exporter.export(items);
            // The roles-and-space pass runs only when the system property is set, whatever its
            // value.
            if (System.getProperty("jetbrains.youtrack.ring.addRolesToExportedData") != null) {
                exporter.exportSpaceRolesForExistingGroups(items);
            }
        }

        @Override
        public void exportAutoJoinFlag(Iterable<Entity> groups) {
            // Only groups with addNewUser true are sent. Each gets a minimal DTO holding just its
            // Hub id and auto-join true, in one update call per group.
            jetbrains.mps.internal.collections.runtime.Sequence.fromIterable(QueryOperations.query(groups, "UserGroup", new PropertyEqual("addNewUser", Boolean.TRUE))).visitAll(new IVisitor<Entity>() {
                public void visit(Entity it) {
                    String id = getAssociatedHubId(it);
                    UserGroupJSON json = new UserGroupJSON();
                    json.setAutoJoin(true);
                    json.setId(id);
                    ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserGroupDAO().getClient().updateUserGroup(id, json);
                }
            });
        }

        /**
         * A missing name falls back to the localized all-users group name. The icon is encoded as
         * a data URI only when an icon entity exists, and becomes null if encoding fails. Roles go
         * through the roleConverter bean. The all-users group gets no space; every other group
         * gets one from guessSpace.
         */
        jetbrains.jetpass.pojo.api.authority.UserGroupImpl createGroupDto(Entity group) {
            jetbrains.jetpass.pojo.api.authority.UserGroupImpl groupImpl = new jetbrains.jetpass.pojo.api.authority.UserGroupImpl();
            groupImpl.setName((String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
            groupImpl.setDescription((String) PrimitiveAssociationSemantics.get(group, "description", String.class, null));
            groupImpl.setAutoJoin((Boolean) PrimitiveAssociationSemantics.get(group, "addNewUser", Boolean.class, null));
            if (!(EntityOperations.equals(AssociationSemantics.getToOne(group, "icon"), null))) {
                groupImpl.setIconUrl(getIconDataURI(group));
            }
            groupImpl.setRoles(((RoleConverter) ServiceLocator.getBean("roleConverter")).toHubSpaceRoles(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUserRoles(group)));
            if (!((Boolean) PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null))) {
                groupImpl.setSpace(guessSpace(group));
            }
            return groupImpl;
        }

        // Looks for a single project matching the group by assignee groups, name, delete permissions
        // or short name prefix; falls back to the global space.
        SpaceJSON guessSpace(final Entity group) {
            // Stage one keeps projects whose assignee groups include this group. Each later stage
            // runs only when the current result does not hold exactly one project, and then
            // replaces it. For example, two matches here followed by one match in stage two yields
            // that single project.
            Iterable<Entity> projects = jetbrains.mps.internal.collections.runtime.Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
                public boolean accept(Entity it) {
                    return QueryOperations.contains(IssueAssigneeService.getAssigneeGroups(it), group);
                }
            });
            if (QueryOperations.getSize(projects) != 1) {
                // Stage two matches when the lower-cased project name is a substring of the
                // lower-cased group name, so group "Alpha Developers" matches project "alpha".
                projects = jetbrains.mps.internal.collections.runtime.Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
                    public boolean accept(Entity it) {
                        return ((String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())).toLowerCase().contains(((String) PrimitiveAssociationSemantics.get(it, "name", String.class, IssueFolderImpl.getNullName())).toLowerCase());
                    }
                });
            }

            if (QueryOperations.getSize(projects) != 1) {
                // Stage three keeps projects that one of the group's roles is scoped to, where
                // that role grants DELETE_ISSUE or DELETE_NOT_OWN_COMMENT.
                projects = jetbrains.mps.internal.collections.runtime.Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
                    public boolean accept(final Entity project) {
                        return !(QueryOperations.isEmpty(jetbrains.mps.internal.collections.runtime.Sequence.fromIterable(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUserRoles(group)).where(new IWhereFilter<Entity>() {
                            public boolean accept(Entity it) {
                                return jetbrains.mps.internal.collections.runtime.Sequence.fromIterable(AssociationSemantics.getToMany(it, "projects")).contains(project) && (((RoleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "role"), "Role")).hasPermission(Permission.DELETE_ISSUE, AssociationSemantics.getToOne(it, "role")) || ((RoleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(it, "role"), "Role")).hasPermission(Permission.DELETE_NOT_OWN_COMMENT, AssociationSemantics.getToOne(it, "role")));
                            }
                        })));
                    }
                });
            }

            if (QueryOperations.getSize(projects) != 1) {
                // Stage four is a case-sensitive check that the group name starts with the
                // project's short name.
                projects = jetbrains.mps.internal.collections.runtime.Sequence.fromIterable(QueryOperations.queryGetAll("Project")).where(new IWhereFilter<Entity>() {
                    public boolean accept(Entity it) {
                        return ((String) PrimitiveAssociationSemantics.get(group, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())).startsWith((String) PrimitiveAssociationSemantics.get(it, "shortName", String.class, null));
                    }
                });
            }
            SpaceJSON spaceJson = new SpaceJSON();
            // Exactly one project yields its Hub id through getAssociatedHubIdOrFail; zero or
            // several projects yield the global space.
            if (QueryOperations.getSize(projects) == 1) {
                spaceJson.setId(ProjectRingSyncAdapter.get().getAssociatedHubIdOrFail(QueryOperations.getFirst(projects)));
            } else {
                spaceJson.setId(HubSecurityImpl.GLOBAL_SPACE_UUID);
            }
            return spaceJson;
        }

        /**
         * Each local role is converted to a Hub space role and added to the existing Hub group,
         * one call at a time, before the id is stored. If an addRole call throws, the id is not
         * stored.
         */
        String linkExistingGroup(Entity group, UserGroup ringGroup) {
            String ringId = ringGroup.getId();
            for (SpaceRole spaceRole : ListSequence.fromList(((RoleConverter) ServiceLocator.getBean("roleConverter")).toHubSpaceRoles(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUserRoles(group)))) {
                ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserGroupDAO().addRole(ringId, spaceRole);
            }
            setAssociatedHubId(group, ringId);
            return ringId;
        }

        /**
         * Builds a data URI string from the icon's MIME type and content blob. An IOException logs
         * a warning and returns null, so the DTO carries no icon URL.
         */
        private String getIconDataURI(Entity group) {
            try {
                DataURI dataURI = new DataURI(
                        (String) PrimitiveAssociationSemantics.get(
                                AssociationSemantics.getToOne(group, "icon"),
                                "mimeType",
                                String.class,
                                null
                        ),
                        PrimitiveAssociationSemantics.getBlob(
                                AssociationSemantics.getToOne(group, "icon"),
                                "content"
                        )
                );
                return dataURI.getDataURI();
            } catch (IOException e) {
                if (log.isWarnEnabled()) {
                    log.warn("Can't export icon", e);
                }
                return null;
            }
        }

        /**
         * Sends the full createGroupDto payload to the linked Hub group, so guessSpace runs again
         * on every update.
         */
        @Override
        public void update(Entity group) {
            ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserGroupDAO().update(getAssociatedHubIdOrFail(group), createGroupDto(group));
        }

        /**
         * Deletes the linked Hub group; the stored id on the local entity is not cleared here.
         */
        @Override
        public void remove(Entity youtrackEntity) {
            ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi")).getUserGroupDAO().delete(getAssociatedHubIdOrFail(youtrackEntity));
        }
    }
}
