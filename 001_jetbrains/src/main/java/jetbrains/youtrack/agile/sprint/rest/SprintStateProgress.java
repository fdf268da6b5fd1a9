/*
 * Pairs one board column, rendered as an AgileColumnBean, with an issue count in a JAXB
 * "sprintProgress" element; SprintProgress builds one per map entry. Each eval method receives
 * both constructor arguments but uses only one.
 */
package jetbrains.youtrack.agile.sprint.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "sprintProgress")
@XmlType(name = "SprintStateProgress")
public class SprintStateProgress {

  @XmlElement(name = "state")
  private AgileColumnBean state;

  @XmlElement(name = "count")
  private int count;

  public SprintStateProgress() {
    // reflection
  }

  public SprintStateProgress(Entity state, int issueNumber) {
    this.state = evalState(state, issueNumber);
    this.count = evalCount(state, issueNumber);
  }

  public AgileColumnBean getState() {
    return this.state;
  }

  public int getCount() {
    return this.count;
  }

  /**
   * Builds a new AgileColumnBean, so the column's color index and presentation are read from the
   * entity at construction time.
   */
  private AgileColumnBean evalState(Entity state, int issueNumber) {
    return new AgileColumnBean(state);
  }

  private int evalCount(Entity state, int issueNumber) {
    return issueNumber;
  }
}
