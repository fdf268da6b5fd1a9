/*
 * JAXB-mapped option element that carries a Grouping's display name and id as its name and id
 * attributes. The no-argument constructor, which JAXB needs, leaves both null; the other
 * constructor copies both values once.
 */
package jetbrains.youtrack.timetracking.rest;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.youtrack.timetracking.persistence.Grouping;

@XmlRootElement(name = "option")
@XmlType(name = "GroupByOption")
public class GroupByOption {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "id")
  private String id;

  public GroupByOption() {
  }

  public GroupByOption(Grouping grouping) {
    this.name = evalName(grouping);
    this.id = evalId(grouping);
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  private String evalName(Grouping grouping) {
    return grouping.getDisplayName();
  }

  private String evalId(Grouping grouping) {
    return grouping.getId();
  }
}
