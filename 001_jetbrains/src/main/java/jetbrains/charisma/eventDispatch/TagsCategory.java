/*
 * Matches issue events on the "tags" member. Tags are multi-valued, so the compat field lists the
 * name of every removed and every added tag instead of a single old and new value. It also
 * supplies a TagsProxyEvent bound to this category. The adapter and the REST change wrap the event
 * directly.
 */
package jetbrains.charisma.eventDispatch;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.event.security.AbstractProxyEvent;
import jetbrains.charisma.event.security.TagsProxyEvent;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.eventRest.TagChange;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.rest.ChangeField;
import jetbrains.charisma.rest.IssueField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.TagsEventAdapter;

public class TagsCategory extends RendererProvidingCategory {
  private static final String MEMBER_NAME = "tags";

  @Override
  public EventNotificationAdapter createAdapter(Event e) {
    return new TagsEventAdapter(e);
  }

  @Override
  protected String getEntityType() {
    return "Issue";
  }

  @Override
  public boolean match(Event e) {
    // The member name is compared null-safely, and only after the inherited match has passed.
    return super.match(e) && nullSafeEquals5(e.getMemberName(), MEMBER_NAME);
  }

  @Override
  public Change marshall(Event e) {
    return new TagChange(e);
  }

  @Override
  public IssueField marshallCompat(Event e) {
    // Each removed link is cast to IssueTag and mapped to its name. A missing name yields
    // IssueFolderImpl.getNullName() instead of null, so the list holds one entry per link. For
    // example, two removed tags and none added give a two-element old list and an empty new list.
    return new ChangeField(e.getMemberName(), Sequence.fromIterable(e.getRemovedLinks()).select(new ISelector<Entity, String>() {
      @Override
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "IssueTag"), "name", String.class, IssueFolderImpl.getNullName());
      }
    }).toListSequence(), Sequence.fromIterable(e.getAddedLinks()).select(new ISelector<Entity, String>() {
      @Override
      public String select(Entity it) {
        // The added links are mapped the same way, and each side is collected into a list sequence
        // before the ChangeField is built.
        return (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(it, "IssueTag"), "name", String.class, IssueFolderImpl.getNullName());
      }
    }).toListSequence());
  }

  @Override
  public AbstractProxyEvent createProxyEvent(Event e) {
    // The proxy event receives this category as well as the event.
    return new TagsProxyEvent(e, this);
  }

  /**
   * Two nulls compare equal, null against non-null is unequal, and otherwise equals decides.
   */
  private static boolean nullSafeEquals5(Object value, Object other) {
    return value != null ? value.equals(other) : value == other;
  }
}
