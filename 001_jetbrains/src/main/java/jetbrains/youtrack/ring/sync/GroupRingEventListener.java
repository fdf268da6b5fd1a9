/*
 * Mirrors Hub group events into local UserGroup entities. On update, it fetches the group from the
 * Hub auth client and copies name, description, auto-join flag and any icon onto every local group
 * whose stored Hub id equals the event target. On removal, it deletes the first such group. On
 * addition, it creates a local group and stores its Hub id, which is what later update and remove
 * events match against through the shared adapter.
 */
package jetbrains.youtrack.ring.sync;

import com.intellij.hub.core.data.uri.DataURI;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.ByteArrayInputStream;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.authority.UserGroup;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupRingEventListener extends FilteringRingEventListener<UserGroup> {

    protected static Log log = LogFactory.getLog(GroupRingEventListener.class);

    /**
     * Chosen once, when the listener is built, from the feature flags; its getAssociatedHubId
     * reads the "ringGroupId" property that links a local group to Hub.
     */
    private GroupRingSyncAdapter adapter = GroupRingSyncAdapter.get();

    @Override
    protected void handleUpdated(final Event event) {
        // Only the listed fields are requested, so roles and other Hub data are not touched here;
        // the icon URL is included, unlike in handleAdded.
        final UserGroupJSON hubGroup = ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).getUserGroup(event.getTargetId(), Partial.userGroup(Partial.UserGroup.ID, Partial.UserGroup.NAME, Partial.UserGroup.DESCRIPTION, Partial.UserGroup.ICON_URL, Partial.UserGroup.AUTO_JOIN));
        // Every local group is scanned; equals is called on the event's target id, so a group with
        // no stored Hub id gives null and does not match.
        Sequence.fromIterable(QueryOperations.queryGetAll("UserGroup")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                return event.getTargetId().equals(adapter.getAssociatedHubId(it));
            }
        }).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                PrimitiveAssociationSemantics.set(it, "name", hubGroup.getName(), String.class);
                PrimitiveAssociationSemantics.set(it, "description", hubGroup.getDescription(), String.class);
                PrimitiveAssociationSemantics.set(it, "addNewUser", hubGroup.isAutoJoin(), Boolean.class);
                String iconUrl = hubGroup.getIconUrl();
                // A null or empty icon URL leaves the current local icon in place rather than
                // clearing it.
                if (iconUrl != null && iconUrl.length() > 0) {
                    try {
                        DataURI dataURI = new DataURI(iconUrl);
                        // The decoded bytes become a new stored file that replaces the icon link.
                        // The MIME type is then written through that link, so it lands on the new
                        // file; reversing the two steps would write it onto the old icon.
                        DirectedAssociationSemantics.setToOne(it,
                                "icon",
                                PersistentFileImpl.constructor(new ByteArrayInputStream(dataURI.getContent()), "group.img")
                        );
                        //noinspection ConstantConditions
                        PrimitiveAssociationSemantics.set(
                                AssociationSemantics.getToOne(it, "icon"),
                                "mimeType",
                                dataURI.getMimeType(),
                                String.class
                        );
                    } catch (IllegalArgumentException e) {
                        // A malformed data URI only logs a warning, and the name, description and
                        // flag already set above are kept.
                        if (log.isWarnEnabled()) {
                            log.warn("Can't import group icon for group " + PrimitiveAssociationSemantics.get(it, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale()));
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void handleRemoved(final Event event) {
        // Only the first local group with a matching Hub id is removed.
        EntityOperations.remove(
                QueryOperations.getFirst(
                        Sequence.fromIterable(QueryOperations.queryGetAll("UserGroup")).where(new IWhereFilter<Entity>() {
                            public boolean accept(Entity it) {
                                return event.getTargetId().equals(adapter.getAssociatedHubId(it));
                            }
                        })
                )
        );
    }

    @Override
    protected void handleAdded(Event event) {
        // No icon URL is requested, so a group created from an add event has no icon until an
        // update event brings one.
        UserGroupJSON hubGroup = ((AuthClientWrapper) ServiceLocator.getBean("ringAuthClient")).getUserGroup(event.getTargetId(), Partial.userGroup(Partial.UserGroup.ID, Partial.UserGroup.NAME, Partial.UserGroup.DESCRIPTION, Partial.UserGroup.AUTO_JOIN));
        Entity forCreate = UserGroupImpl.constructor(hubGroup.getName());
        PrimitiveAssociationSemantics.set(forCreate, "description", hubGroup.getDescription(), String.class);
        PrimitiveAssociationSemantics.set(forCreate, "addNewUser", hubGroup.isAutoJoin(), Boolean.class);
        adapter.setAssociatedHubId(forCreate, hubGroup.getId());
    }
}
