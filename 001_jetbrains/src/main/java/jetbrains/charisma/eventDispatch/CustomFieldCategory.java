/*
 * Handles changes to issue custom fields, recognised by a member name starting with
 * "__CUSTOM_FIELD__" on an Issue target. The member name also serves as the id for finding the
 * custom field prototype. The adapter depends on whether the change is a property change and, if
 * it is not, on whether the field's type is multi-value. Both REST forms are delegated to this
 * category's renderer, which must be a CustomFieldChangeRenderer.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.security.AbstractProxyEvent;
import jetbrains.charisma.event.security.CustomFieldProxyEvent;
import jetbrains.charisma.eventRenderers.CustomFieldChangeRenderer;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.rest.IssueField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.MultiValueCustomFieldEventAdapter;
import jetbrains.youtrack.notifications.accessData.SimpleCustomFieldEventAdapter;
import jetbrains.youtrack.notifications.accessData.SingleValueCustomFieldEventAdapter;

public class CustomFieldCategory extends RendererProvidingCategory {

    public EventNotificationAdapter createAdapter(Event event) {
        Entity proto = AbstractCustomFieldPrototypeImpl.findById(event.getMemberName());
        // Property changes return SimpleCustomFieldEventAdapter before the prototype's type is
        // examined, so only non-property changes need the persistent class instance.
        if (event.isPropertyChange()) {
            return new SimpleCustomFieldEventAdapter(event, proto);
        }
        AbstractCustomFieldPrototypeImpl cfProto =
                (AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "AbstractCustomFieldPrototype");
        return cfProto.getType(proto).isMultiValue()
                ? new MultiValueCustomFieldEventAdapter(event, proto)
                : new SingleValueCustomFieldEventAdapter(event, proto);
    }

    public AbstractProxyEvent createProxyEvent(Event event) {
        return new CustomFieldProxyEvent(event, this);
    }

    public Change marshall(Event event) {
        // If getRenderer returns any other renderer type, this cast throws ClassCastException.
        return ((CustomFieldChangeRenderer) getRenderer(event)).marshall(event);
    }

    public IssueField marshallCompat(Event event) {
        return ((CustomFieldChangeRenderer) getRenderer(event)).marshallCompat(event);
    }

    @Override
    public boolean match(Event event) {
        if (super.match(event)) {
            String memberName = event.getMemberName();
            // The null check protects startsWith. For example, "__CUSTOM_FIELD__Priority" matches,
            // while "summary" and a null name do not.
            return memberName != null && memberName.startsWith("__CUSTOM_FIELD__");
        }
        return false;
    }

    @Override
    protected String getEntityType() {
        return "Issue";
    }
}
