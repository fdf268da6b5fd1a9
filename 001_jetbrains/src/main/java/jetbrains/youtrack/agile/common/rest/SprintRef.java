/*
 * Serialises a lightweight reference to a sprint: its entity id plus a REST URL under the owning
 * project's agile admin path.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "sprint")
@XmlType(name = "SprintRef")
public class SprintRef {
  @XmlElement(name = "id")
  private String id;

  @XmlElement(name = "url")
  private String url;

  public SprintRef() {
  }

  public SprintRef(Entity sprint) {
    this.id = evalId(sprint);
    this.url = evalUrl(sprint);
  }

  private String evalId(Entity sprint) {
    return sprint.getId().toString();
  }

  private String evalUrl(Entity sprint) {
    // The project short name is found by following the sprint's "agile" link and then that board's
    // "project" link, so both links must be set. For a project short name ABC and sprint id S, the
    // path ends admin/project/ABC/agile/sprint/S, with no query parameters added.
    return UrlUtil.getRestPathUri("admin", "project", PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(sprint, "agile"), "project"), "shortName", String.class, null), "agile").addPathElements("sprint", sprint.getId().toString()).addQueryParameters().toString();
  }

  public String getId() {
    return this.id;
  }

  public String getUrl() {
    return this.url;
  }
}
