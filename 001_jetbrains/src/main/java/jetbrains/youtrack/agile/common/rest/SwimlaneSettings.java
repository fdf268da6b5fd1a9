/*
 * Describes how an agile board splits into swimlanes: a reference to the project custom field used
 * for grouping, plus the names of the chosen field values. The values are nested, so two values
 * named Bug and Feature serialise as <values><value>Bug</value><value>Feature</value></values>.
 */
package jetbrains.youtrack.agile.common.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartadmin.rest.ProjectCustomFieldRef;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name = "swimlaneSettings")
@XmlType(name = "SwimlaneSettings")
public class SwimlaneSettings {
  @XmlElement(name = "field")
  private ProjectCustomFieldRef field;

  @XmlElementWrapper(name = "values")
  @XmlElement(name = "value")
  private List<String> value;

  public SwimlaneSettings() {
  }

  public SwimlaneSettings(Entity field, Iterable<Entity> values) {
    this.field = evalField(field, values);
    // The names are copied into a new ArrayList in the order the iterable yields them, so the
    // serialised list does not depend on the source iterable afterwards.
    this.value = ListSequence.fromListWithValues((ArrayList<String>) new ArrayList<String>(), evalValue(field, values));
  }

  private ProjectCustomFieldRef evalField(Entity field, Iterable<Entity> values) {
    return new ProjectCustomFieldRef(field);
  }

  private Iterable<String> evalValue(Entity field, Iterable<Entity> values) {
    return Sequence.fromIterable(values).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        // A value with no name contributes a null entry rather than being skipped.
        return PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    });
  }

  public ProjectCustomFieldRef getField() {
    return this.field;
  }

  public List<String> getValue() {
    return this.value;
  }
}
