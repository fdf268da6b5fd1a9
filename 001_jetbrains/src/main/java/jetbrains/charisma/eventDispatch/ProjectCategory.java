/*
 * Classifies issue events whose member name is "project" and produces the adapter, REST change and
 * compat field for them. match narrows the inherited test by member name. marshallCompat reads the
 * shortName of the first removed and the first added linked Project as the old and new values,
 * then hands both strings to the shared helper in RendererProvidingCategory.
 */
package jetbrains.charisma.eventDispatch;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.eventRest.ProjectChange;
import jetbrains.charisma.rest.IssueField;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.accessData.EventNotificationAdapter;
import jetbrains.youtrack.notifications.accessData.ProjectEventAdapter;

public class ProjectCategory extends RendererProvidingCategory {
  private static final String MEMBER_NAME = "project";

  @Override
  public EventNotificationAdapter createAdapter(Event e) {
    return new ProjectEventAdapter(e);
  }

  @Override
  protected String getEntityType() {
    return "Issue";
  }

  @Override
  public boolean match(Event e) {
    // The name test runs only when super.match passes, because of the short-circuit &&; a null
    // member name never equals "project".
    return super.match(e) && nullSafeEquals3(e.getMemberName(), MEMBER_NAME);
  }

  @Override
  public Change marshall(Event e) {
    return new ProjectChange(e);
  }

  @Override
  public IssueField marshallCompat(Event e) {
    // Only the first removed and the first added link are read. shortName defaults to null, and
    // the helper turns a null side into an empty value list rather than a null entry.
    return RendererProvidingCategory.marshallSimplePropChangeCompat(e.getMemberName(),
      (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(QueryOperations.getFirst(e.getRemovedLinks()), "Project"), "shortName", String.class, null),
      (String) PrimitiveAssociationSemantics.get(DnqUtils.cast(QueryOperations.getFirst(e.getAddedLinks()), "Project"), "shortName", String.class, null));
  }

  /**
   * Two nulls compare equal, null against non-null is unequal, and otherwise equals decides.
   */
  private static boolean nullSafeEquals3(Object value, Object other) {
    return value != null ? value.equals(other) : value == other;
  }
}
