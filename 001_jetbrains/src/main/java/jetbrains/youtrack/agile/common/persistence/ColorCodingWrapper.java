/*
 * Wraps an optional custom field prototype entity so that a card color coding choice can be shown
 * to users and passed around as a string. A null prototype stands for project-based coloring and
 * is written as the fixed marker string; any other prototype is written as its entity id.
 * fromString turns the string back into a wrapper, and getColorCoding turns it into a newly
 * constructed color coding entity of the matching kind.
 */
package jetbrains.youtrack.agile.common.persistence;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ColorCodingWrapper {
  /**
   * The marker is tested with equals before any id parsing, so it never reaches the entity lookup.
   */
  private static String PROJECT_BASED_CCC = "$:$";
  private Entity prototype;

  public ColorCodingWrapper(Entity prototype) {
    this.prototype = prototype;
  }

  public ColorCodingWrapper() {
  }

  public String getPresentation() {
    if (!EntityOperations.equals(prototype, null)) {
      return (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype"))).getNamePresentation(prototype);
    } else {
      return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ColorCodingWrapper.Project_based_color_coding", new Object[]{});
    }
  }

  public String getStringId() {
    if (!EntityOperations.equals(prototype, null)) {
      return prototype.getId().toString();
    }
    // A missing prototype yields the marker, which fromString maps back to the no-argument
    // wrapper.
    return PROJECT_BASED_CCC;
  }

  public static ColorCodingWrapper fromString(String value) {
    if (PROJECT_BASED_CCC.equals(value)) {
      return new ColorCodingWrapper();
    }
    return new ColorCodingWrapper(getPrototype(value));
  }

  public static Entity getColorCoding(String value) {
    if (PROJECT_BASED_CCC.equals(value)) {
      return ProjectBasedColorCodingImpl.constructor();
    }
    final Entity proto = getPrototype(value);
    // When the prototype lookup yields null, no coding entity is created and null is returned.
    return !EntityOperations.equals(proto, null) ? FieldBasedColorCodingImpl.constructor(proto) : null;
  }

  private static Entity getPrototype(String id) {
    final TypeConvertManager convertManager = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"));
    // The id string is turned into an entity by the typeConvertManager bean, then cast to
    // CustomFieldPrototype.
    return DnqUtils.cast(convertManager.fromString(id, Entity.class.getName()), "CustomFieldPrototype");
  }

}
