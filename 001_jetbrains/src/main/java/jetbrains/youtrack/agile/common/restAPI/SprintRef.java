/*
 * Serializable reference to a sprint, holding its entity id and a REST URL, both computed once in
 * the constructor.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.agile.common.persistence.AgileImpl;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "sprint")
@XmlType(name = "SprintRef")
public class SprintRef {

  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "url")
  private String url;


  /**
   * Empty constructor for JAXB; id and url stay null.
   */
  public SprintRef() {
  }

  public SprintRef(Entity sprint) {
    this.id = evalId(sprint);
    this.url = evalUrl(sprint);
  }

  public String getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

  private String evalId(Entity sprint) {
    return sprint.getId().toString();
  }

  private String evalUrl(final Entity sprint) {
    // The URL path is admin/project/<folder id>/agile/sprint/<sprint id> with an empty query part.
    // The folder id comes from the first project returned for the sprint's agile, so a board
    // shared by several projects links through that first one.
    return UrlUtil.getRestPathUri("admin", "project", SpecialFolders.getFqFolderId(QueryOperations.getFirst(((AgileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(sprint, "agile"), "Agile")).getProjects(AssociationSemantics.<Entity>getToOne(sprint, "agile")))), "agile").addPathElements("sprint", sprint.getId().toString()).addQueryParameters().toString();
  }
}
