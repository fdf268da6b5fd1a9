/*
 * Renders a project's custom-field setting as XML. The name and type come from the shared
 * prototype reached through the "prototype" link, while emptyText, canBeEmpty, the parameters and
 * the default values come from the per-project field entity. The constructor copies each list into
 * a new ArrayList, so the bean holds values already pulled from the store instead of lazy
 * sequences. Each parameter becomes a repeated "param" element, and each default value becomes a
 * "defaultValue" element rendered as API-level text.
 */
package jetbrains.charisma.smartadmin.rest;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "projectCustomField")
@XmlType(name = "ProjectCustomField")
public class ProjectCustomField {
  @XmlAttribute(name = "name")
  private String name;
  @XmlAttribute(name = "type")
  private String type;
  @XmlAttribute(name = "emptyText")
  private String emptyText;
  @XmlAttribute(name = "canBeEmpty")
  private boolean canBeEmpty;
  @XmlElement(name = "param")
  private List<Property> param;
  @XmlElement(name = "defaultValue")
  private List<String> defaultValue;

  public ProjectCustomField() {
  }

  public ProjectCustomField(Entity field) {
    this.name = evalName(field);
    this.type = evalType(field);
    this.emptyText = evalEmptyText(field);
    this.canBeEmpty = evalCanBeEmpty(field);
    // fromListWithValues drains the sequence right away, while the entity can still be read, so
    // serialization later walks the copied list.
    this.param = ListSequence.<Property>fromListWithValues(new ArrayList<Property>(), evalParam(field));
    this.defaultValue = ListSequence.<String>fromListWithValues(new ArrayList<String>(), evalDefaultValue(field));
  }

  public String getName() {
    return this.name;
  }

  public String getType() {
    return this.type;
  }

  public String getEmptyText() {
    return this.emptyText;
  }

  public boolean getCanBeEmpty() {
    return this.canBeEmpty;
  }

  public List<Property> getParam() {
    return this.param;
  }

  public List<String> getDefaultValue() {
    return this.defaultValue;
  }

  private String evalName(final Entity field) {
    return (String) PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(field, "prototype"), "name", String.class, ((String) null));
  }

  /**
   * The type is not a stored property; the prototype's persistent class works it out from the
   * prototype entity, and the attribute holds the name of that type.
   */
  private String evalType(final Entity field) {
    return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(field, "prototype")).getName();
  }

  private String evalEmptyText(final Entity field) {
    return (String) PrimitiveAssociationSemantics.<String>get(field, "nullValueText", String.class, ((String) null));
  }

  private boolean evalCanBeEmpty(final Entity field) {
    return (boolean) PrimitiveAssociationSemantics.<Boolean>get(field, "canBeEmpty", Boolean.class, ((Boolean) null));
  }

  /**
   * Turns each key/value entry of the field's additional-parameters map into one Property, in the
   * map's iteration order.
   */
  private List<Property> evalParam(final Entity field) {
    return ListSequence.<Property>fromListWithValues(new ArrayList<Property>(), MapSequence.<String, String>fromMap(((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getAdditionalParameters(field)).select(new ISelector<IMapping<String, String>, Property>() {
      public Property select(IMapping<String, String> it) {
        return new Property(it.key(), it.value());
      }
    }));
  }

  /**
   * Converts each stored default value to text with the field's single-value renderer at API
   * detail level. The selection is lazy and runs when the constructor copies it. If there are no
   * defaults, no defaultValue elements are written.
   */
  private Iterable<String> evalDefaultValue(final Entity field) {
    return Sequence.fromIterable((Iterable<Object>) ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getDefaultValues(field)).select(new ISelector<Object, String>() {
      public String select(Object it) {
        return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).getSingleValueRenderer(field).getPresentation(it, DetalizationLevel.API);
      }
    });
  }
}
