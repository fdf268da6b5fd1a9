/*
 * JAXB root "list" that carries issue links in two element shapes: "issueLink" entries mapped to
 * Link, and older "link" entries mapped to LinkOld. For export, the list is built from stored
 * links, each wrapped in a Link. On import, JAXB fills whichever list matches the input, and the
 * other list stays empty.
 */
package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.youtrack.links.persistent.LinkSourceTarget;

/**
 * Issue links as exported, or as given for import in either format.
 */
@XmlRootElement(name = "list")
public class LinksList {
  @XmlElement(name = "issueLink")
  private List<Link> issueLink = new ArrayList<Link>();
  @XmlElement(name = "link")
  private List<LinkOld> link = new ArrayList<LinkOld>();

  public LinksList() {
  }

  /**
   * Replaces the empty issueLink list with a new list holding one Link per LinkSourceTarget, in
   * iteration order. The link list stays empty.
   */
  public LinksList(Iterable<LinkSourceTarget> links) {
    this.issueLink = ListSequence.fromListWithValues(new ArrayList<Link>(), Sequence.fromIterable(links).select(new ISelector<LinkSourceTarget, Link>() {
      public Link select(LinkSourceTarget it) {
        return new Link(it);
      }
    }));
  }

  public List<Link> getIssueLink() {
    return issueLink;
  }

  public List<LinkOld> getLink() {
    return link;
  }
}
