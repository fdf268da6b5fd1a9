/*
 * Builds a JAXB snapshot of one issue link: the source and target issue ids plus the link type's
 * name and its inward and outward names, all written as attributes of issueLink. The constructor
 * reads these inside a transient session, opening its own when none is current and joining the
 * existing one otherwise. The static eval methods each follow the link's associations and do no
 * session handling themselves.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "issueLink")
@XmlType(name = "issueLink", propOrder = {"source",
                                          "target",
                                          "typeName",
                                          "typeOutward",
                                          "typeInward"})
@XmlSeeAlso({})
public class IssueLink {
  @XmlAttribute
  private String typeInward;
  @XmlAttribute
  private String typeOutward;
  @XmlAttribute
  private String typeName;
  @XmlAttribute
  private String target;
  @XmlAttribute
  private String source;

  // Used by JAXB when unmarshalling; all attributes stay null.
  public IssueLink() {
  }

  public IssueLink(Entity issueLink) {
    // isNew records whether this constructor owns the session; only an owned session is aborted on
    // failure or committed in finally, so an enclosing caller's session is left to that caller.
    final boolean isNew = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession session = DnqUtils.beginTransientSession("IssueLink_0");
    try {
      this.typeInward = evalTypeInward(issueLink);
      this.typeOutward = evalTypeOutward(issueLink);
      this.typeName = evalTypeName(issueLink);
      this.target = evalTarget(issueLink);
      this.source = evalSource(issueLink);
    } catch (Throwable t) {
      if (isNew) {
        TransientStoreUtil.abort(t, session);
      }
      // Runtime exceptions pass through unchanged; checked exceptions and errors are wrapped in a
      // RuntimeException because the constructor declares none.
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (isNew) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  private static String evalTypeInward(final Entity issueLink) {
    // Inward and outward names come from the IssueLinkType persistent class, resolved for the
    // link's linkType entity.
    return ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issueLink, "linkType"), "IssueLinkType")).getInwardName(AssociationSemantics.getToOne(issueLink, "linkType"));
  }

  private static String evalTypeOutward(final Entity issueLink) {
    return ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issueLink, "linkType"), "IssueLinkType")).getOutwardName(AssociationSemantics.getToOne(issueLink, "linkType"));
  }

  private static String evalTypeName(final Entity issueLink) {
    // The plain type name is read directly from linkType, with null as fallback.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issueLink, "linkType"), "name", String.class, null);
  }

  private static String evalTarget(final Entity issueLink) {
    // Target and source are reported as issue ids obtained through the Issue class, not as entity
    // references.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issueLink, "target"), "Issue")).getId(AssociationSemantics.getToOne(issueLink, "target"));
  }

  private static String evalSource(final Entity issueLink) {
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(issueLink, "source"), "Issue")).getId(AssociationSemantics.getToOne(issueLink, "source"));
  }
}
