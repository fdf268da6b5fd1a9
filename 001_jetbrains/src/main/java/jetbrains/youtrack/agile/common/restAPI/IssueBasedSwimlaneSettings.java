/*
 * Swimlane settings that take their values as ready-made strings and pass them straight to
 * SwimlaneSettings.
 */
package jetbrains.youtrack.agile.common.restAPI;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(
  name = "issueBasedSwimlaneSettings"
)
@XmlType(
  name = "IssueBasedSwimlaneSettings"
)
public class IssueBasedSwimlaneSettings extends SwimlaneSettings {
  public IssueBasedSwimlaneSettings() {
    super();
  }

  public IssueBasedSwimlaneSettings(Entity field, Iterable<String> values) {
    super(field, values);
  }
}
