/*
 * Handles changes to an issue's "permittedGroup" link, wrapped in a PermittedGroupProxyEvent and
 * marshalled as a PermittedGroupChange. For the older form it turns the removed and added group
 * links into group names and passes them as the old and new values of a simple property change.
 */
package jetbrains.charisma.eventDispatch;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.security.AbstractProxyEvent;
import jetbrains.charisma.event.security.PermittedGroupProxyEvent;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.eventRest.PermittedGroupChange;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.rest.IssueField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class PermittedGroupCategory extends RendererProvidingCategory {
    private static final String MEMBER_NAME = "permittedGroup";

    @Override
    protected String getEntityType() {
        return "Issue";
    }

    @Override
    public AbstractProxyEvent createProxyEvent(Event event) {
        return new PermittedGroupProxyEvent(event, this);
    }

    @Override
    public boolean match(Event event) {
        return super.match(event) && nullSafeEquals(event.getMemberName(), MEMBER_NAME);
    }

    public Change marshall(Event event) {
        return new PermittedGroupChange(event);
    }

    public IssueField marshallCompat(Event event) {
        // Only the first removed link and the first added link are read; any further links in
        // either list are ignored.
        Entity removedGroup = QueryOperations.getFirst(event.getRemovedLinks());
        // Each name lookup is given the all-users group name in the current locale as its fallback
        // value.
        String oldValue = (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(removedGroup, "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
        Entity addedGroup = QueryOperations.getFirst(event.getAddedLinks());
        String newValue = (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(addedGroup, "UserGroup"), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
        // The member name from the event, which here is always "permittedGroup", becomes the field
        // name of the older-format change.
        return marshallSimplePropChangeCompat(event.getMemberName(), oldValue, newValue);
    }

    private static boolean nullSafeEquals(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }
}
