/*
 * Represents a work type entity as a "workType" XML element with its name, REST id and the URL of
 * its admin REST resource. All three values are read once from the entity in the constructor, and
 * the getters return them unchanged.
 */
package jetbrains.youtrack.timetracking.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.youtrack.timetracking.persistence.WorkItemTypeImpl;

import webr.framework.url.UrlUtil;

@XmlRootElement(name = "workType")
@XmlType(name = "WorkItemType")
public class WorkItemType {

  @XmlElement(name = "name")
  private String name;
  @XmlElement(name = "id")
  private String id;
  @XmlElement(name = "url")
  private String url;

  public WorkItemType() {
  }

  public WorkItemType(final Entity type) {
    name = evalName(type);
    id = evalId(type);
    url = evalUrl(type);
  }

  private String evalName(final Entity type) {
    // Falls back to WorkItemTypeImpl.getEmptyValue() when the type has no stored name.
    return (String) PrimitiveAssociationSemantics.get(type, "name", String.class, WorkItemTypeImpl.getEmptyValue());
  }

  private String evalId(final Entity type) {
    return RestUtil.getWorkTypeId(type);
  }

  private String evalUrl(final Entity type) {
    // Builds the path admin/timetracking/worktype/<id> from getRestPathUri, with no query
    // parameters. It uses the same RestUtil.getWorkTypeId call as the id element, so the URL and
    // the id refer to the same value.
    return UrlUtil.getRestPathUri("admin", "timetracking").addPathElements("worktype", RestUtil.getWorkTypeId(type)).addQueryParameters(new QueryParameter[0]).toURI().toString();
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  public String getUrl() {
    return url;
  }

}
