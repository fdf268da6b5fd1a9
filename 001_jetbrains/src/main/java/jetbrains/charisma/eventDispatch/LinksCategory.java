/*
 * Handles issue link changes: events on an Issue target whose member name IssueLinkPrototypeImpl
 * accepts as a valid link name. Notifications go through a LinksEventAdapter given the role
 * computed by LinksEventRenderer, REST changes are IssueLinkChange, and the proxy is a
 * LinksProxyEvent. The older field form resolves the member name to a link direction and turns
 * each removed and added linked entity into a LinkImpl that starts at the target issue.
 */
package jetbrains.charisma.eventDispatch;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.security.AbstractProxyEvent;
import jetbrains.charisma.event.security.LinksProxyEvent;
import jetbrains.charisma.eventRenderers.LinksEventRenderer;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.eventRest.IssueLinkChange;
import jetbrains.charisma.rest.IssueField;
import jetbrains.charisma.rest.LinkChangeField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.LinkAssociationsCache;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.links.persistent.LinkImpl;
import jetbrains.youtrack.links.persistent.Link_Direction;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.LinksEventAdapter;

public class LinksCategory extends RendererProvidingCategory {
    public EventNotificationAdapter createAdapter(final Event event) {
        return new LinksEventAdapter(event, LinksEventRenderer.role(event));
    }

    public boolean match(final Event event) {
        if (super.match(event)) {
            String memberName = event.getMemberName();
            return memberName != null && IssueLinkPrototypeImpl.isValidLinkName(memberName);
        }
        return false;
    }

    public IssueField marshallCompat(final Event event) {
        // The cache is fetched by bean name on each call. Its association map for both directions
        // is keyed by member name and yields a Link_Direction that carries the link prototype and
        // whether the link is outward.
        LinkAssociationsCache linkAssociationsCache = (LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache");
        final Link_Direction direction = (Link_Direction) MapSequence.fromMap(linkAssociationsCache.getAssociations(LinkDirection.BOTH))
                .get(event.getMemberName());

        // The target issue is the source end of every LinkImpl, and it is passed as both issue
        // arguments of LinkChangeField.
        final Entity from = DnqUtils.cast(event.getTarget(), "Issue");
        return new LinkChangeField(from,
                Sequence.fromIterable(event.getRemovedLinks()).select(new ISelector<Entity, LinkImpl>() {
                    public LinkImpl select(Entity link) {
                        return new LinkImpl(direction.linkPrototype(), from, DnqUtils.cast(link, "Issue"), direction.outward());
                    }
                }),
                from,
                Sequence.fromIterable(event.getAddedLinks()).select(new ISelector<Entity, LinkImpl>() {
                    public LinkImpl select(Entity link) {
                        return new LinkImpl(direction.linkPrototype(), from, DnqUtils.cast(link, "Issue"), direction.outward());
                    }
                })
        );
    }

    @Override
    protected String getEntityType() {
        return "Issue";
    }

    public Change marshall(Event event) {
        return new IssueLinkChange(event);
    }

    public AbstractProxyEvent createProxyEvent(Event event) {
        return new LinksProxyEvent(event, this);
    }
}
