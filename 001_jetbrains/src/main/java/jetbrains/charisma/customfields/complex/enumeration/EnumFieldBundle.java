/*
 * Turns an enumeration bundle entity into a JAXB document with the bundle name as an attribute and
 * one value element per bundle element, each converted by EnumField. Element order comes from the
 * bundle's persistent class through getSorted, not from raw storage order.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "enumeration")
@XmlType(name = "EnumFieldBundle")
public class EnumFieldBundle {
  @XmlAttribute(name = "name")
  private String name;

  @XmlElement(name = "value")
  private List<EnumField> value;

  public EnumFieldBundle() {
  }

  public EnumFieldBundle(Entity bundle) {
    this.name = evalName(bundle);
    // The list evalValue returns is copied again into another ArrayList, which becomes the field.
    this.value = ListSequence.fromListWithValues(new ArrayList<EnumField>(), evalValue(bundle));
  }

  public String getName() {
    return name;
  }

  public List<EnumField> getValue() {
    return value;
  }

  private String evalName(Entity bundle) {
    return PrimitiveAssociationSemantics.<String>get(bundle, "name", String.class, (String) null);
  }

  /**
   * Casts the EnumFieldsBundle persistent class instance for the entity to EnumFieldsBundleImpl,
   * asks it for the sorted elements, maps each to an EnumField and collects them into a new
   * ArrayList; a bundle with no elements gives an empty list.
   */
  private List<EnumField> evalValue(Entity bundle) {
    return ListSequence.fromListWithValues(new ArrayList<EnumField>(), Sequence.<Entity>fromIterable(((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).getSorted(bundle)).select(new ISelector<Entity, EnumField>() {
      public EnumField select(Entity it) {
        return new EnumField(it);
      }
    }));
  }
}
