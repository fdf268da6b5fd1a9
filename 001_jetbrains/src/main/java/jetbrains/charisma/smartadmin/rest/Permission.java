/*
 * Represents a permission as a JAXB permission element with name and description attributes.
 * Values come either straight from the caller or, for a stored permission entity, from the
 * persistent class registered as IPermission. That class's display name becomes the name, and its
 * humanized name becomes the description.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.userManagement.runtime.security.IPermissionIFace;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "permission")
@XmlType(name = "Permission")
public class Permission {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "description")
  private String description;

  public Permission() {
  }

  /**
   * Takes both values as given, with no entity lookup.
   */
  public Permission(final String name, final String description) {
    this.name = name;
    this.description = description;
  }

  public Permission(final Entity permission) {
    this.name = this.evalName(permission);
    this.description = this.evalDescription(permission);
  }

  public String getName() {
    return this.name;
  }

  public String getDescription() {
    return this.description;
  }

  private String evalName(final Entity permission) {
    // Looks up the persistent class instance registered under IPermission for this entity and uses
    // its display name.
    return DnqUtils.<BasePersistentClassImpl>getPersistentClassInstance(permission, "IPermission").getDisplayName(permission);
  }

  private String evalDescription(final Entity permission) {
    // Resolves the same IPermission class instance, and the cast requires it to implement
    // IPermissionIFace; otherwise a ClassCastException is thrown.
    return ((IPermissionIFace) DnqUtils.getPersistentClassInstance(permission, "IPermission")).getHumanizedName(permission);
  }
}
