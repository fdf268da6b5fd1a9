/*
 * Adapts one stored link entity to the Link model. The constructor works out direction and far end
 * by comparing the link's source with the viewing issue. Role and type names are read from the
 * link's "linkType" entity, and unlinking is not supported.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LegacyLink extends Link {
  private Entity issueLink;

  public LegacyLink(Entity from, Entity issueLink) {
    // Example: if the source equals from, then to is the target and outward is true; otherwise to
    // is the source and outward is false.
    super(from, (EntityOperations.equals(AssociationSemantics.getToOne(issueLink, "source"), from) ? AssociationSemantics.getToOne(issueLink, "target") : AssociationSemantics.getToOne(issueLink, "source")), EntityOperations.equals(AssociationSemantics.getToOne(issueLink, "source"), from));
    this.issueLink = issueLink;
  }

  @Override
  public void unlink() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getId() {
    // The id is the link entity turned into a string by the "typeConvertManager" bean.
    return ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(issueLink);
  }

  @Override
  public String getLinkTypeName() {
    return PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(issueLink, "linkType"), "name", String.class, null);
  }

  @Override
  public String getLinkOutwardRole() {
    return PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(issueLink, "linkType"), "outwardName", String.class, null);
  }

  @Override
  public String getLinkInwardRole() {
    // For link types whose "directed" flag is false, both ends share outwardName; otherwise the
    // inward end uses inwardName.
    return (PrimitiveAssociationSemantics.<Boolean>get(AssociationSemantics.getToOne(issueLink, "linkType"), "directed", Boolean.class, null) ? PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(issueLink, "linkType"), "inwardName", String.class, null) : PrimitiveAssociationSemantics.<String>get(AssociationSemantics.getToOne(issueLink, "linkType"), "outwardName", String.class, null));
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (!(object instanceof LegacyLink)) {
      return false;
    }
    LegacyLink that = ((LegacyLink) object);
    // Two instances are equal only when they wrap the same link entity and view it from the same
    // end, so one link seen from both of its issues gives two unequal objects.
    return nullSafeEquals(issueLink, that.issueLink) && this.getOutward() == that.getOutward();
  }

  @Override
  public int hashCode() {
    // Combines the entity hash with the direction hash, matching the two fields that equals
    // compares.
    return ((Object) issueLink).hashCode() ^ Boolean.valueOf(getOutward()).hashCode();
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
