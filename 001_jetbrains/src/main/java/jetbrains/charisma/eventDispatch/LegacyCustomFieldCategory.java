/*
 * Matches events on an Issue target whose member name equals a configured memberName. Both REST
 * forms are delegated to its renderer, which must be a LegacyEventRenderer.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventRenderers.LegacyEventRenderer;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.rest.IssueField;

public class LegacyCustomFieldCategory extends RendererProvidingCategory {
    private static final String LEGACY_CATEGORY_NAME = "LEGACY";
    private String memberName;

    public Change marshall(final Event event) {
        return ((LegacyEventRenderer) getRenderer(event)).marshall(event);
    }

    public IssueField marshallCompat(final Event event) {
        return ((LegacyEventRenderer) getRenderer(event)).marshallCompat(event);
    }

    @Override
    protected String getEntityType() {
        return "Issue";
    }

    public boolean match(final Event event) {
        return super.match(event) && nullSafeEquals(event.getMemberName(), memberName);
    }

    /**
     * Setting the member also sets the category name to "LEGACY". Until this runs, memberName is
     * null, so match accepts only Issue events whose member name is null.
     */
    public void setMemberName(final String memberName) {
        this.memberName = memberName;
        setName(LEGACY_CATEGORY_NAME);
    }

    private static boolean nullSafeEquals(Object a, Object b) {
        return a != null ? a.equals(b) : a == b;
    }
}
