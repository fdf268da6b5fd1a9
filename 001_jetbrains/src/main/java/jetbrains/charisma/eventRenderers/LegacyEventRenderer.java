/*
 * Renders and marshals changes of built-in issue fields. values() builds one side of the change
 * from either the old and new property values or the removed and added linked entities, and body,
 * marshall and marshallCompat all use it. A title set through setTitle applies to every event this
 * instance renders.
 */
package jetbrains.charisma.eventRenderers;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.event.Event;
import jetbrains.charisma.eventRest.Change;
import jetbrains.charisma.eventRest.LegacyChange;
import jetbrains.charisma.rest.ChangeField;
import jetbrains.charisma.rest.IssueField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Renders and marshals a change of an issue field of the old kind (before custom fields): the
 * member name with the old and new values, linked entities shown by their display names. The
 * title is set through setTitle, else the member name is used.
 */
public class LegacyEventRenderer extends TitleBodyEventRenderer {
  /**
   * Shared by all renders of this instance; null means the event's member name is used instead.
   */
  private String myTitle;

  public void setTitle(String title) {
    myTitle = title;
  }

  protected String title(Event e) {
    return (myTitle == null ? e.getMemberName() : myTitle);
  }

  protected String body(Event e) {
    return change(values(e, false), values(e, true));
  }

  public Change marshall(Event e) {
    return new LegacyChange(e, values(e, false), values(e, true));
  }

  public IssueField marshallCompat(Event e) {
    // The compat field always uses the member name, ignoring any title set through setTitle.
    return new ChangeField(e.getMemberName(), values(e, false), values(e, true));
  }

  protected List<String> values(Event e, boolean added) {
    List<String> result = new ArrayList<String>();
    if (e.isPropertyChange()) {
      // Only a non-null value is added, so a side with no value is an empty list and is left out
      // of the rendered change.
      Comparable value = (added ? e.getNewPropertyValue() : e.getOldPropertyValue());
      if (value != null) {
        result.add(value.toString());
      }
    } else {
      for (Entity value : (added ? e.getAddedLinks() : e.getRemovedLinks())) {
        // Each linked entity is shown by the display name its persistent class gives, looked up by
        // the entity's own type, so links of any entity type work.
        result.add(((BasePersistentClassImpl) DnqUtils.getPersistentClassInstance(value, value.getType())).getDisplayName(value));
      }
    }
    return result;
  }
}
