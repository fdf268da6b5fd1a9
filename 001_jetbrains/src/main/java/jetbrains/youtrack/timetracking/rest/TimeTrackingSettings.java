/*
 * Exposes a project's time-tracking settings entity as a "settings" XML element. It holds whether
 * tracking is enabled and references to the custom fields used for estimation and spent time. The
 * constructor accepts a null entity: enabled then becomes false and both field references null, so
 * a project without settings still serialises.
 */
package jetbrains.youtrack.timetracking.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.ProjectCustomFieldRef;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "settings")
@XmlType(name = "TimeTrackingSettings")
public class TimeTrackingSettings {

  @XmlAttribute(name = "enabled")
  private Boolean enabled;
  @XmlElement(name = "estimation")
  private ProjectCustomFieldRef estimation;
  @XmlElement(name = "spentTime")
  private ProjectCustomFieldRef spentTime;

  public TimeTrackingSettings() {
    // for jaxb
  }

  public TimeTrackingSettings(final Entity tts) {
    enabled = evalEnabled(tts);
    estimation = evalEstimation(tts);
    spentTime = evalSpentTime(tts);
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public ProjectCustomFieldRef getEstimation() {
    return estimation;
  }

  public ProjectCustomFieldRef getSpentTime() {
    return spentTime;
  }

  private Boolean evalEnabled(final Entity tts) {
    // The null check comes first, so a null entity yields false without reading the "enabled"
    // property.
    return !EntityOperations.equals(tts, null) && (Boolean) PrimitiveAssociationSemantics.get(tts, "enabled", Boolean.class, null);
  }

  private ProjectCustomFieldRef evalEstimation(final Entity tts) {
    // Null when either the settings entity or its "estimate" link is missing; otherwise the linked
    // field is wrapped in a ProjectCustomFieldRef. The XML element is named estimation while the
    // entity link is "estimate".
    return EntityOperations.equals(tts, null) || EntityOperations.equals(AssociationSemantics.getToOne(tts, "estimate"), null) ? null : new ProjectCustomFieldRef(AssociationSemantics.getToOne(tts, "estimate"));
  }

  private ProjectCustomFieldRef evalSpentTime(final Entity tts) {
    // Same rule for the "timeSpent" link, which is exposed as the spentTime element.
    return EntityOperations.equals(tts, null) || EntityOperations.equals(AssociationSemantics.getToOne(tts, "timeSpent"), null) ? null : new ProjectCustomFieldRef(AssociationSemantics.getToOne(tts, "timeSpent"));
  }

}
