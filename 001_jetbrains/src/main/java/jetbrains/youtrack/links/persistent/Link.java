/*
 * Base model of a link seen from one issue. from is the viewing issue, to is the other end, and
 * outward says whether from is the stored source. Fields are set only through private setters
 * called by the constructor. getRole picks the outward or inward role name, and getLinkSource and
 * getLinkTarget map back to the stored direction.
 */
package jetbrains.youtrack.links.persistent;

import jetbrains.exodus.entitystore.Entity;

import org.apache.commons.lang.StringUtils;

public abstract class Link {
  private boolean myOutward;
  private Entity myFrom;
  private Entity myTo;

  public Link(Entity from, Entity to, boolean outward) {
    setOutward(outward);
    setFrom(from);
    setTo(to);
  }

  /**
   * Unlinks linked items 
   */
  public abstract void unlink();

  /**
   * Returns link id which may be used to uniquely identify link
   */
  public abstract String getId();

  public abstract String getLinkTypeName();

  public abstract String getLinkOutwardRole();

  public abstract String getLinkInwardRole();

  public boolean getOutward() {
    return myOutward;
  }

  private void setOutward(boolean value) {
    myOutward = value;
  }

  public Entity getFrom() {
    return myFrom;
  }

  private void setFrom(Entity value) {
    myFrom = value;
  }

  public Entity getTo() {
    return myTo;
  }

  private void setTo(Entity value) {
    myTo = value;
  }

  /**
   * Outward views report the outward role name; inward views report the inward one.
   */
  public String getRole() {
    return (getOutward() ? getLinkOutwardRole() : getLinkInwardRole());
  }

  public String getCapitalizedRole() {
    return StringUtils.capitalize(getRole());
  }

  /**
   * Example: with outward false the viewing issue is the target, so the source is to.
   */
  public Entity getLinkSource() {
    return (getOutward() ? getFrom() : getTo());
  }

  public Entity getLinkTarget() {
    return (getOutward() ? getTo() : getFrom());
  }
}
