/*
 * Turns one project custom field of an issue into a name plus a list of display strings. The raw
 * values and the name come from the field's prototype. Each value is converted to text by the
 * project field's single-value renderer at API detail level, keeping the order the prototype
 * returns.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(
  name = "field"
)
public class IssueFieldValue {
  @XmlElement
  private String name;

  @XmlElement(name = "value")
  @XmlElementWrapper(name = "values")
  private ArrayList<String> values;

  public IssueFieldValue(Entity issue, Entity field) {
    // Values are read through the prototype, but the renderer comes from the project-level field
    // itself, so both lookups are needed.
    Iterable<Object> value = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"));
    this.name = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
    final FieldValueRenderer singleValueRenderer = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getSingleValueRenderer(field);
    values = new ArrayList<String>();
    // Each raw value gives exactly one string, so values is as long as the prototype's result.
    // With no values, it is an empty list.
    for (Object v : Sequence.fromIterable(value)) {
      values.add(singleValueRenderer.getPresentation(v, DetalizationLevel.API));
    }
  }

  /**
   * Leaves name and values null, for JAXB unmarshalling.
   */
  public IssueFieldValue() {
  }

  public String getName() {
    return name;
  }

  public ArrayList<String> getValues() {
    return values;
  }
}
