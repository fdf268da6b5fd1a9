/*
 * Holds a snapshot of a board column for XML output under the root element 'state'. The
 * constructor computes each field once through a matching private eval method, and the getters
 * only return those stored values. The WIP limits are not read from the column: they are passed in
 * by the caller and copied unchanged, so they may be null. The no-argument constructor leaves
 * every field at its default, as JAXB needs for instances built without an entity.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileColumnImpl;

@XmlRootElement(name = "state")
@XmlType(name = "ColumnBean")
public class ColumnBean {
  @XmlElement(name = "name") private String name;
  @XmlElement(name = "localizedName") private String localizedName;
  @XmlElement(name = "colorIndex") private int colorIndex;
  @XmlElement(name = "isResolved") private boolean isResolved;
  @XmlElement(name = "canEditName") private boolean canEditName;
  @XmlElement(name = "ordinal") private int ordinal;
  /**
   * These are boxed so a missing limit can stay null, unlike maxTasks, which is a plain int.
   */
  @XmlElement(name = "minWIP") private Integer minWIP;
  @XmlElement(name = "maxWIP") private Integer maxWIP;
  @XmlElement(name = "maxTasks") private int maxTasks;

  public ColumnBean() {
  }

  /**
   * Every eval method takes the same three arguments. Only evalMinWIP and evalMaxWIP use the
   * limits; the rest read only the column entity.
   */
  public ColumnBean(Entity column, Integer minWIP, Integer maxWIP) {
    this.name = evalName(column, minWIP, maxWIP);
    this.localizedName = evalLocalizedName(column, minWIP, maxWIP);
    this.colorIndex = evalColorIndex(column, minWIP, maxWIP);
    this.isResolved = evalIsResolved(column, minWIP, maxWIP);
    this.canEditName = evalCanEditName(column, minWIP, maxWIP);
    this.ordinal = evalOrdinal(column, minWIP, maxWIP);
    this.minWIP = evalMinWIP(column, minWIP, maxWIP);
    this.maxWIP = evalMaxWIP(column, minWIP, maxWIP);
    this.maxTasks = evalMaxTasks(column, minWIP, maxWIP);
  }

  public String getName() {
    return name;
  }

  public String getLocalizedName() {
    return localizedName;
  }

  public int getColorIndex() {
    return colorIndex;
  }

  public boolean getIsResolved() {
    return isResolved;
  }

  public boolean getCanEditName() {
    return canEditName;
  }

  public int getOrdinal() {
    return ordinal;
  }

  public Integer getMinWIP() {
    return minWIP;
  }

  public Integer getMaxWIP() {
    return maxWIP;
  }

  public int getMaxTasks() {
    return maxTasks;
  }

  private String evalName(Entity column, Integer minWIP, Integer maxWIP) {
    // Name, colorIndex and ordinal are read directly as stored properties, while the other values
    // go through AgileColumnImpl.
    return ((String) PrimitiveAssociationSemantics.get(column, "name", String.class, null));
  }

  private String evalLocalizedName(Entity column, Integer minWIP, Integer maxWIP) {
    // The localized name comes from AgileColumnImpl and is kept alongside the raw name, so both
    // are sent.
    return ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).getLocalizedName(column);
  }

  private int evalColorIndex(Entity column, Integer minWIP, Integer maxWIP) {
    return ((Integer) PrimitiveAssociationSemantics.get(column, "colorIndex", Integer.class, null));
  }

  private boolean evalIsResolved(Entity column, Integer minWIP, Integer maxWIP) {
    return ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).isResolved(column);
  }

  private boolean evalCanEditName(Entity column, Integer minWIP, Integer maxWIP) {
    return ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).canEditName(column);
  }

  private int evalOrdinal(Entity column, Integer minWIP, Integer maxWIP) {
    return ((Integer) PrimitiveAssociationSemantics.get(column, "ordinal", Integer.class, null));
  }

  private Integer evalMinWIP(Entity column, Integer minWIP, Integer maxWIP) {
    // Returns the caller's argument unchanged; the column entity is not consulted.
    return minWIP;
  }

  private Integer evalMaxWIP(Entity column, Integer minWIP, Integer maxWIP) {
    return maxWIP;
  }

  private int evalMaxTasks(Entity column, Integer minWIP, Integer maxWIP) {
    // maxTasks is obtained from AgileColumnImpl rather than as a direct property of the entity.
    return ((AgileColumnImpl) DnqUtils.getPersistentClassInstance(column, "AgileColumn")).getMaxTasks(column);
  }
}
