/*
 * Builds the XML "project" element that REST responses return for a project entity, using JAXB.
 * The entity constructor calls each eval helper once and stores plain values, so the getters and
 * later serialization read only these fields and never go back to the entity store. The id
 * attribute carries the project's shortName, and all four URL attributes point to admin
 * sub-resources under that same shortName. The no-argument constructor is there for JAXB.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "project")
@XmlType(name = "ProjectBean")
public class ProjectBean {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "id")
  private String id;
  @XmlAttribute(name = "description")
  private String description;
  @XmlAttribute(name = "archived")
  private boolean archived;
  @XmlAttribute(name = "lead")
  private String lead;
  @XmlAttribute(name = "startingNumber")
  private String startingNumber;
  @XmlAttribute(name = "assigneesUrl")
  private String assigneesUrl;
  @XmlAttribute(name = "subsystemsUrl")
  private String subsystemsUrl;
  @XmlAttribute(name = "buildsUrl")
  private String buildsUrl;
  @XmlAttribute(name = "versionsUrl")
  private String versionsUrl;

  /**
   * JAXB needs a public no-argument constructor to unmarshal; a bean built this way keeps every
   * field null, and archived stays false.
   */
  public ProjectBean() {
  }

  /**
   * Takes a snapshot while the entity can still be read: each helper runs once, in field order,
   * and the bean keeps no reference to the entity.
   */
  public ProjectBean(Entity project) {
    this.name = evalName(project);
    this.id = evalId(project);
    this.description = evalDescription(project);
    this.archived = evalArchived(project);
    this.lead = evalLead(project);
    this.startingNumber = evalStartingNumber(project);
    this.assigneesUrl = evalAssigneesUrl(project);
    this.subsystemsUrl = evalSubsystemsUrl(project);
    this.buildsUrl = evalBuildsUrl(project);
    this.versionsUrl = evalVersionsUrl(project);
  }

  public String getName() {
    return this.name;
  }

  public String getId() {
    return this.id;
  }

  public String getDescription() {
    return this.description;
  }

  public boolean getArchived() {
    return this.archived;
  }

  public String getLead() {
    return this.lead;
  }

  public String getStartingNumber() {
    return this.startingNumber;
  }

  public String getAssigneesUrl() {
    return this.assigneesUrl;
  }

  public String getSubsystemsUrl() {
    return this.subsystemsUrl;
  }

  public String getBuildsUrl() {
    return this.buildsUrl;
  }

  public String getVersionsUrl() {
    return this.versionsUrl;
  }

  /**
   * When no name is stored, this falls back to the default name that IssueFolderImpl supplies, not
   * to null.
   */
  private String evalName(final Entity project) {
    return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
  }

  /**
   * Clients see the project's shortName property as its id, not the entity's internal id; the URL
   * helpers below build their paths from the same value.
   */
  private String evalId(final Entity project) {
    return (String) PrimitiveAssociationSemantics.<String>get(project, "shortName", String.class, ((String) null));
  }

  private String evalDescription(final Entity project) {
    return (String) PrimitiveAssociationSemantics.<String>get(project, "description", String.class, ((String) null));
  }

  private boolean evalArchived(final Entity project) {
    return (boolean) PrimitiveAssociationSemantics.<Boolean>get(project, "archived", Boolean.class, ((Boolean) null));
  }

  /**
   * Follows the "leader" link and returns that user's login; "<no user>" is the default when the
   * login is unset.
   */
  private String evalLead(final Entity project) {
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(project, "leader"), "login", String.class, "<no user>");
  }

  private String evalStartingNumber(final Entity project) {
    return (String) null;
  }

  /**
   * Builds the path admin/project/{shortName}/assignee under the REST root; the empty path-element
   * and query-parameter arrays add nothing. For shortName "ABC" the result ends in
   * admin/project/ABC/assignee.
   */
  private String evalAssigneesUrl(final Entity project) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "project", (String) PrimitiveAssociationSemantics.<String>get(project, "shortName", String.class, ((String) null)), "assignee"}).addPathElements(new String[0]).addQueryParameters(new QueryParameter[0]).toString();
  }

  /**
   * Works like evalAssigneesUrl, but the last path segment is "subsystem".
   */
  private String evalSubsystemsUrl(final Entity project) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "project", (String) PrimitiveAssociationSemantics.<String>get(project, "shortName", String.class, ((String) null)), "subsystem"}).addPathElements(new String[0]).addQueryParameters(new QueryParameter[0]).toString();
  }

  /**
   * Works like evalAssigneesUrl, but the last path segment is "build".
   */
  private String evalBuildsUrl(final Entity project) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "project", (String) PrimitiveAssociationSemantics.<String>get(project, "shortName", String.class, ((String) null)), "build"}).addPathElements(new String[0]).addQueryParameters(new QueryParameter[0]).toString();
  }

  /**
   * Works like evalAssigneesUrl, but the last path segment is "version".
   */
  private String evalVersionsUrl(final Entity project) {
    return UrlUtil.getRestPathUri(new String[]{"admin", "project", (String) PrimitiveAssociationSemantics.<String>get(project, "shortName", String.class, ((String) null)), "version"}).addPathElements(new String[0]).addQueryParameters(new QueryParameter[0]).toString();
  }
}
