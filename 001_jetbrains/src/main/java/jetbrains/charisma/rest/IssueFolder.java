/*
 * Describes a saved issue folder as an XML "issueFolder" element. Name, display presentation,
 * qualified folder id and query are written as attributes, and the issues URL as a child element.
 * The constructor computes each one through its own eval method. The stored name and query come
 * from the entity and IssueFolderImpl, while the id, display name and URL come from
 * SpecialFolders.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "issueFolder"
)
@XmlType(
  name = "IssueFolder"
)
public class IssueFolder {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "presentation")
  private String presentation;
  @XmlAttribute(name = "fqFolderId")
  private String fqFolderId;
  @XmlAttribute(name = "query")
  private String query;
  @XmlElement(name = "issuesUrl")
  private String issuesUrl;

  /**
   * Leaves all five fields null, for JAXB unmarshalling.
   */
  public IssueFolder() {
  }

  public IssueFolder(final Entity folder) {
    this.name = evalName(folder);
    this.presentation = evalPresentation(folder);
    this.fqFolderId = evalFqFolderId(folder);
    this.query = evalQuery(folder);
    this.issuesUrl = evalIssuesUrl(folder);
  }

  public String getName() {
    return name;
  }

  public String getPresentation() {
    return presentation;
  }

  public String getFqFolderId() {
    return fqFolderId;
  }

  public String getQuery() {
    return query;
  }

  public String getIssuesUrl() {
    return issuesUrl;
  }

  private String evalName(Entity folder) {
    // A folder without a stored name gets IssueFolderImpl.getNullName() instead of null, and the
    // same fallback is handed to getDisplayName below.
    return (String) PrimitiveAssociationSemantics.get(folder, "name", String.class, IssueFolderImpl.getNullName());
  }

  private String evalPresentation(Entity folder) {
    return SpecialFolders.getDisplayName(folder, IssueFolderImpl.getNullName());
  }

  private String evalFqFolderId(Entity folder) {
    return SpecialFolders.getFqFolderId(folder);
  }

  private String evalQuery(Entity folder) {
    // The query is read through the folder's persistent class instance rather than as a plain
    // property.
    return ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getQuery(folder);
  }

  private String evalIssuesUrl(Entity folder) {
    return SpecialFolders.getUrl(folder, "");
  }
}
