/*
 * Wraps a user entity as a JAXB "user" element whose values are all attributes. The constructor
 * reads the login, email and full name straight from the user. It reaches the filter folder and
 * the last-created issue's project through the user's "profile" association. Attributes that
 * resolve to null are left out of the output.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(
  name = "user"
)
@XmlType(
  name = "User"
)
public class User {
  @XmlAttribute(
    name = "filterFolder"
  )
  private String filterFolder;
  @XmlAttribute(
    name = "lastCreatedProject"
  )
  private String lastCreatedProject;
  @XmlAttribute(
    name = "login"
  )
  private String login;
  @XmlAttribute(
    name = "email"
  )
  private String email;
  @XmlAttribute(
    name = "fullName"
  )
  private String fullName;

  public User() {
  }

  public User(Entity user) {
    // Both profile-based values go through the "profile" to-one link, so a user's profile settings
    // decide filterFolder and lastCreatedProject.
    this.filterFolder = evalFilterFolder(user);
    this.lastCreatedProject = evalLastCreatedProject(user);
    this.login = evalLogin(user);
    this.email = evalEmail(user);
    this.fullName = evalFullName(user);

  }

  public String getFilterFolder() {
    return this.filterFolder;
  }

  public String getLastCreatedProject() {
    return this.lastCreatedProject;
  }

  public String getLogin() {
    return this.login;
  }

  public String getEmail() {
    return this.email;
  }

  public String getFullName() {
    return this.fullName;
  }

  private String evalFilterFolder(Entity user) {
    // Follows user to "profile" to "filterFolder"; with no folder the attribute is null, otherwise
    // it is the id that SpecialFolders.getFqFolderId returns.
    Entity folder = AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(user, "profile"), "filterFolder");
    return (EntityOperations.equals(folder, null) ? null : SpecialFolders.getFqFolderId(folder));
  }

  private String evalLastCreatedProject(Entity user) {
    Entity issue = AssociationSemantics.<Entity>getToOne(AssociationSemantics.<Entity>getToOne(user, "profile"), "lastCreated");
    // Follows the profile's "lastCreated" issue to its "project" and takes that project's
    // "shortName"; with no such issue the attribute is null.
    return (!EntityOperations.equals(issue, null) ? PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(issue, "project"), "shortName", String.class, null) : null);
  }

  private String evalLogin(Entity user) {
    // "<no user>" is the fallback passed for a missing login.
    return PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>");
  }

  private String evalEmail(Entity user) {
    // Email and full name pass null as the fallback, so a missing value drops the attribute.
    return PrimitiveAssociationSemantics.get(user, "email", String.class, null);
  }

  private String evalFullName(Entity user) {
    return PrimitiveAssociationSemantics.get(user, "fullName", String.class, null);
  }
}
