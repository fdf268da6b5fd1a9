/*
 * Swimlane settings whose values come from entities and are reduced to their names before reaching
 * the SwimlaneSettings constructor.
 */
package jetbrains.youtrack.agile.common.restAPI;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(
  name = "issueBasedSwimlaneSettings"
)
@XmlType(
  name = "AttributeBasedSwimlaneSettings"
)
public class AttributeBasedSwimlaneSettings extends SwimlaneSettings {
  public AttributeBasedSwimlaneSettings() {
    super();
  }

  /**
   * Each value entity becomes its "name" property, or null when it has none, so the base class
   * always receives strings.
   */
  public AttributeBasedSwimlaneSettings(Entity field, Iterable<Entity> values) {
    super(field, Sequence.fromIterable(values).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, null);
      }
    }));
  }
}
