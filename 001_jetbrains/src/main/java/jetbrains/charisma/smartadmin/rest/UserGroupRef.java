/*
 * Holds a short reference to a group, made of its name and its URL from
 * RestAdminUrls.getUserGroupUrl. It shares the "userGroup" root element name with UserGroupBean
 * but declares a different XmlType.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "userGroup")
@XmlType(name = "UserGroupRef")
public class UserGroupRef {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "url")
  private String url;

  public UserGroupRef() {
  }

  public UserGroupRef(final Entity group) {
    name = evalName(group);
    url = evalUrl(group);
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  private String evalName(final Entity group) {
    return PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users");
  }

  private String evalUrl(final Entity group) {
    // Uses the same "All Users" default as evalName, so the url always names the group that the
    // name attribute reports.
    return RestAdminUrls.getUserGroupUrl(PrimitiveAssociationSemantics.get(group, "name", String.class, "All Users")).toString();
  }
}
