/*
 * Represents one named field of an exported issue as a name attribute and a list of string values,
 * each written as a repeated value element. Values come either from any iterable, converted with
 * toString, or from a project custom field. Custom field values are rendered by that field's
 * single-value renderer at API detail level.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "field")
public class FieldBean {
  @XmlAttribute
  private String name;
  @XmlElements({@XmlElement(name = "value")})
  private List<String> value;

  /**
   * No-argument constructor for JAXB.
   */
  public FieldBean() {
  }

  public <T> FieldBean(String name, Iterable<T> value) {
    this.name = name;
    this.value = ListSequence.fromListWithValues(new ArrayList<String>(), Sequence.fromIterable(value).select(new ISelector<T, String>() {
      public String select(T it) {
        // A null element becomes an empty string, so a list built from a singleton null holds one
        // empty value rather than none.
        return it == null ? "" : it.toString();
      }
    }));
  }

  public FieldBean(final Entity field, final Entity issue) {
    // The field name is taken from the custom field's prototype, and the values come from that
    // prototype's getValues for this issue.
    this((String) PrimitiveAssociationSemantics.get(AssociationSemantics.<Entity>getToOne(field, "prototype"), "name", String.class, null), Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.<Entity>getToOne(field, "prototype"))).select(new ISelector<Object, String>() {
      public String select(Object it) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getSingleValueRenderer(field).getPresentation(it, DetalizationLevel.API);
      }
    }));
  }

  public String getName() {
    return name;
  }

  public List<String> getValues() {
    // Returns the stored list itself, so changes made through it alter this bean.
    return value;
  }
}
