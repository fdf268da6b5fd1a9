/*
 * Turns a query settings entity into an XML "settings" element with the query text and the
 * presentation of the linked field. ProjectGroupSettingsBean builds one of these per query entity.
 * The no-argument constructor exists for JAXB.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(
  name = "settings"
)
@XmlType(
  name = "QuerySettingsBean"
)
public class QuerySettingsBean {
  @XmlElement(
    name = "query"
  )
  private String query;
  @XmlElement(
    name = "field"
  )
  private String field;

  public QuerySettingsBean() {
  }

  public QuerySettingsBean(Entity settings) {
    query = evalQuery(settings);
    field = evalField(settings);
  }

  public String getQuery() {
    return query;
  }

  public String getField() {
    return field;
  }

  private String evalQuery(final Entity settings) {
    return (String) PrimitiveAssociationSemantics.get(settings, "query", String.class, null);
  }

  private String evalField(final Entity settings) {
    // The field value is the "predefindFieldPresentation" property of the linked "field" entity,
    // using the property name exactly as spelled there.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(settings, "field"), "predefindFieldPresentation", String.class, null);
  }
}
