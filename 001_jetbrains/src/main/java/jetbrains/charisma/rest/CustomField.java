/*
 * Represents one project custom field of an issue for XML output as a <field> element holding one
 * <value> child per current value. The field's prototype supplies the name passed to the
 * IssueField base and the list of values for the issue. The project-level field supplies the
 * renderer that turns each value into text at the API detail level. The rendered strings are
 * copied into a new ArrayList, and the no-argument constructor serves JAXB.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "field")
@XmlType(name = "CustomField")
public class CustomField extends IssueField {
  @XmlElement(name = "value")
  private List<String> value;


  public CustomField() {
  }

  public CustomField(final Entity issue, final Entity field) {
    super(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null));
    value = ListSequence.<String>fromListWithValues(new ArrayList<String>(), evalValue(issue, field));
  }

  public List<String> getValue() {
    return value;
  }

  private Iterable<String> evalValue(final Entity issue, final Entity field) {
    // Values are listed through the shared prototype, but each one is formatted by this project
    // field's single-value renderer, so the text depends on the project field passed in.
    return Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"))).select(new ISelector<Object, String>() {
      public String select(Object it) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getSingleValueRenderer(field).getPresentation(it, DetalizationLevel.API);
      }
    });
  }
}
