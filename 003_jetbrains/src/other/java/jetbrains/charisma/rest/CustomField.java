/*
 * Builds an XML "field" element for one custom field of an issue, with the prototype's name as an
 * attribute and each value as a string. Each value is produced by the prototype's getValues and
 * turned into text by the project custom field's createStringFromValue. No session is opened here.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "field")
@XmlType(name = "CustomField", propOrder = {"name", "value"})
public class CustomField {

  @XmlAttribute(name = "name")
  private String name;
  @XmlElement(name = "value")
  private List<String> value;

  public CustomField() {
  }

  public CustomField(final Entity issue, final Entity field) {
    this.name = this.evalName(issue, field);
    // Copies the selected strings into a new ArrayList, so the member holds a concrete list and
    // not the iterable returned by evalValue.
    this.value = ListSequence.fromListWithValues(new ArrayList<String>(), this.evalValue(issue, field));
  }

  private String evalName(final Entity issue, final Entity field) {
    // The prototype's "name" property, or null when it has no value.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
  }

  private Iterable<String> evalValue(final Entity issue, final Entity field) {
    // Asks the prototype's persistent class for this issue's raw values of the field; each value
    // is then mapped one by one.
    return Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"))).select(new ISelector<Object, String>() {
      public String select(Object it) {
        // The conversion goes through the project-level field entity, not the prototype, so the
        // text form comes from ProjectCustomFieldImpl.
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).createStringFromValue(it, field);
      }
    });
  }
}
