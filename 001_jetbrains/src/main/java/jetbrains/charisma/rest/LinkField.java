/*
 * Serializes an issue's current links as a field named "links" that holds one LinkFieldValue per
 * link. The constructor evaluates the links once and copies them into a list. The no-argument
 * constructor leaves value null for the XML binding.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkImpl;

@XmlRootElement(
  name = "field"
)
@XmlType(
  name = "LinkField"
)
public class LinkField extends IssueField {
  @XmlElement(
    name = "value"
  )
  private List<LinkFieldValue> value;

  public LinkField() {
    super();
  }

  public LinkField(Entity issue) {
    super("links");
    this.value = ListSequence.fromListWithValues(new ArrayList<LinkFieldValue>(), evalValue(issue));
  }

  public List<LinkFieldValue> getValue() {
    return value;
  }

  /**
   * The list holds only what getAccessibleNonDraftLinks returns for the issue. Each element is
   * cast to LinkImpl and wrapped directly.
   */
  private Iterable<LinkFieldValue> evalValue(Entity issue) {
    return Sequence.<LinkImpl>fromIterable(((Iterable<LinkImpl>) IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue))).select(new ISelector<LinkImpl, LinkFieldValue>() {
      public LinkFieldValue select(LinkImpl it) {
        return new LinkFieldValue(it);
      }
    });
  }
}
