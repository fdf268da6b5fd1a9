/*
 * A <field> named "links" whose repeated <value> children each describe one non-draft link of an
 * issue through LinkFieldValue.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.database.Entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "field")
@XmlType(name = "LinkField", propOrder = {"name", "value"})
public class LinkField {
  @XmlAttribute(name = "name")
  private String name;

  @XmlElements({@XmlElement(name = "value")})
  private List<LinkFieldValue> value;

  public LinkField() {
  }

  public LinkField(final Entity issue) {
    this.name = evalName(issue);
    // The selected sequence is copied into a new ArrayList here, so the links are read while the
    // constructor runs.
    this.value = ListSequence.fromListWithValues(new ArrayList<LinkFieldValue>(), evalValue(issue));
  }

  private String evalName(final Entity issue) {
    return "links";
  }

  private Iterable<LinkFieldValue> evalValue(final Entity issue) {
    // Each link is paired with this issue, so the role and value of every entry are given from
    // this issue's side of the link.
    return Sequence.fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getNonDraftLinks(issue)).select(new ISelector<Entity, LinkFieldValue>() {
      public LinkFieldValue select(Entity it) {
        return new LinkFieldValue(issue, it);
      }
    });
  }
}
