/*
 * Turns one custom field of an issue into an XML "field" element, with the field prototype's name
 * as an attribute and its values as repeated "value" children. The constructor fills both members
 * inside a transient store session. The name is read from the prototype entity. The values come
 * from a wrapper that the prototype builds for this issue and field, so what gets listed depends
 * on which kind of wrapper it returns.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.customfields.complex.common.MultiBundleFieldWrapper;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "field")
@XmlType(name = "field", propOrder = {"name", "value"})
@XmlSeeAlso({})
public class Field {

  @XmlAttribute
  private String name;
  // Each string in the list is written as its own "value" element, in list order.
  @XmlElements(
    @XmlElement(name = "value")
  )
  private List<String> value;

  // JAXB needs a no-argument constructor to create instances when reading XML.
  public Field() {
  }

  public Field(final Entity issue, final Entity field) {
    // Records whether a session was already open, so that only a call that found none finishes the
    // session itself.
    boolean $isNew = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession $session = DnqUtils.beginTransientSession("Field_0");
    try {
      // The name and the values are both read while the session is active.
      this.name = evalName(issue, field);
      this.value = evalValue(issue, field);
    } catch (Throwable $t) {
      // The session is aborted only when this constructor opened it; inside an outer session, a
      // failure is left for the outer owner to handle.
      if ($isNew) {
        TransientStoreUtil.abort($t, $session);
      }
      if ($t instanceof RuntimeException) {
        throw ((RuntimeException) $t);
      }
      // Checked throwables are wrapped so the constructor throws only unchecked exceptions.
      throw new RuntimeException($t);
    } finally {
      // Commits only a session opened here, so a Field built during another object's session, such
      // as an Issue's, does not end that session.
      if ($isNew) {
        TransientStoreUtil.commit($session);
      }
    }
  }

  private static String evalName(final Entity issue, final Entity field) {
    // Reads the prototype's "name" property, with null as the default when the property has no
    // value.
    return (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null);
  }

  // Multi-value bundle fields produce one string per selected element's "name" property. Every other
  // wrapper produces a one-element list holding getString().
  private static List<String> evalValue(final Entity issue, final Entity field) {
    // The prototype entity is resolved to its persistent class instance, which builds the wrapper
    // from the issue, the field and the prototype.
    final CustomFieldWrapper fieldWrapper = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "CustomFieldPrototype")).getWrapper(issue, field, AssociationSemantics.getToOne(field, "prototype"));
    if (fieldWrapper instanceof MultiBundleFieldWrapper) {
      return Sequence.fromIterable(((MultiBundleFieldWrapper<Entity>) fieldWrapper).getValue()).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
        }
      }).toListSequence();
    }
    // Non-multi-bundle wrappers yield a list with exactly one element.
    return ListSequence.fromListAndArray(new ArrayList<String>(), fieldWrapper.getString());
  }
}
