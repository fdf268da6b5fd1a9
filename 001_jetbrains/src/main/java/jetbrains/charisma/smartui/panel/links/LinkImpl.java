/*
 * Represents one link between two issues, holding its link prototype entity and a role name for
 * each direction. The caller supplies the role names and the id prefix ass. The type name is read
 * from the prototype's name property, and unlink passes removal to the prototype's persistent
 * class. Equality and hashing use only the source, the target, the prototype and the direction.
 */
package jetbrains.charisma.smartui.panel.links;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.Link;

public class LinkImpl extends Link {
  private final Entity prototype;
  private final String outwardRole;
  private final String inwardRole;
  private final String ass;
  
  public LinkImpl(Entity linkPrototype, Entity from, Entity to, boolean outward, String outwardRole, String inwardRole, String ass) {
    super(from, to, outward);
    this.prototype = linkPrototype;
    this.outwardRole = outwardRole;
    this.inwardRole = inwardRole;
    this.ass = ass;
  }

  @Override
  public void unlink() {
    // Removal goes through the prototype's persistent class, given the link source and target from
    // the base class.
    DnqUtils.<IssueLinkPrototypeImpl>getPersistentClassInstance(prototype, "IssueLinkPrototype").unlink(getLinkSource(), getLinkTarget(), prototype);
  }

  @Override
  public String getId() {
    // Example: with ass "x" and the converter turning the two issues into "a" and "b", the id is
    // "x__a_b".
    return ass + "__" + ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(getFrom()) +
            "_" + ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(getTo());
  }

  @Override
  public String getLinkTypeName() {
    // Read from the prototype on each call instead of being stored in a field.
    return (String) PrimitiveAssociationSemantics.get(prototype, "name", String.class, null);
  }

  @Override
  public String getLinkOutwardRole() {
    return outwardRole;
  }

  @Override
  public String getLinkInwardRole() {
    return inwardRole;
  }

  public Entity getPrototype() {
    return prototype;
  }

  @Override
  public boolean equals(Object object) {
    if (this == object) return true;
    if (!(object instanceof LinkImpl)) return false;
    LinkImpl that = (LinkImpl) object;
    return nullSafeEqualsFrom(getFrom(), that.getFrom())
      && nullSafeEqualsTo(getTo(), that.getTo())
      && nullSafeEqualsPrototype(prototype, that.prototype)
      && (getOutward() == that.getOutward());
  }

  @Override
  public int hashCode() {
    return getFrom().hashCode()
        ^ getTo().hashCode()
        ^ prototype.hashCode()
        ^ Boolean.valueOf(getOutward()).hashCode();
  }

  private static boolean nullSafeEqualsFrom(Object left, Object right) {
    // Two nulls are equal; a null never equals a non-null value.
    return left != null ? left.equals(right) : left == right;
  }

  private static boolean nullSafeEqualsTo(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }

  private static boolean nullSafeEqualsPrototype(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
