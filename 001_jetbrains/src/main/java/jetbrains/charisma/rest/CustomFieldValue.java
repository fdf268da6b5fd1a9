/*
 * Builds the REST view of one custom field of an issue. The field is named after the name property
 * of the project custom field's prototype. Its values come from that prototype's getValues for the
 * issue. Each value is turned into text by the project field's single-value renderer at the
 * PRIMITIVE detail level. The no-argument constructor serves XML binding and leaves value null.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.charisma.plugins.FieldValueRenderer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A custom field of an issue with its values as text.
 */
@XmlRootElement(
  name = "field"
)
@XmlType(
  name = "CustomFieldValue"
)
public class CustomFieldValue extends IssueField {
  @XmlElement(
    name = "value"
  )
  private List<String> value;

  public CustomFieldValue() {
    super();
  }

  public CustomFieldValue(Entity issue, Entity projectCustomField) {
    super((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(projectCustomField, "prototype"), "name", String.class, null));
    this.value = ListSequence.fromListWithValues(new ArrayList<String>(), evalValue(issue, projectCustomField));
  }

  public List<String> getValue() {
    return value;
  }

  /**
   * The prototype is fetched again here instead of being passed in. The renderer is final so the
   * anonymous selector can capture it. Example: a field with two values for the issue yields two
   * strings, in the order getValues returns them.
   */
  private Iterable<String> evalValue(Entity issue, Entity projectCustomField) {
    Entity prototype = AssociationSemantics.getToOne(projectCustomField, "prototype");
    final FieldValueRenderer renderer = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).getSingleValueRenderer(projectCustomField);
    return Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getValues(issue, prototype)).select(new ISelector<Object, String>() {
      public String select(Object it) {
        return renderer.getPresentation(it, DetalizationLevel.PRIMITIVE);
      }
    });
  }
}
