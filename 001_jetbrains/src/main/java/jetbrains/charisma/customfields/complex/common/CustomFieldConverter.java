/*
 * Converts a custom field prototype from one field type to another. convert first checks that the
 * prototype's current type is the configured source type, and only then delegates to the
 * subclass's unsafeConvert. The name, localization id and source and target types are set through
 * setters before use. getPresentation combines the target type's name with a localized label.
 */
package jetbrains.charisma.customfields.complex.common;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class CustomFieldConverter {
  private String myName;
  private String myLocalizationId;
  private CustomFieldType myFrom;
  private CustomFieldType myTo;

  public Entity convert(Entity prototype) {
    // Because the check comes first, unsafeConvert can assume the prototype already has the source
    // type; a mismatch throws before anything is converted.
    assertCanConvert(prototype);
    return unsafeConvert(prototype);
  }

  protected abstract Entity unsafeConvert(Entity prototype);

  protected void assertCanConvert(Entity prototype) {
    // Types are compared by reference, so if no source type has been set, the check fails for any
    // prototype whose type is not null; the exception message names the actual type and this
    // converter.
    if (((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) != getFrom()) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("CustomFieldConverter.Can_t_convert_from_{0}_using_{1}_converter", new Object[]{((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype).getName(), getName()}));
    }
  }

  public String getPresentation() {
    // The result is the target type name followed by the localized label in parentheses; for
    // example, name Enum with label Multi gives "Enum (Multi)".
    return getTo().getNamePresentation() + " (" + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(getLocalizationId(), new Object[0]) + ")";
  }

  /**
   * By default values pass through unchanged; subclasses can override this to map old values into
   * the target type.
   */
  public Iterable<Object> getNewValues(Iterable<Object> values) {
    return values;
  }

  public String getName() {
    return myName;
  }

  public void setName(String value) {
    myName = value;
  }

  public String getLocalizationId() {
    return myLocalizationId;
  }

  public void setLocalizationId(String value) {
    myLocalizationId = value;
  }

  public CustomFieldType getFrom() {
    return myFrom;
  }

  public void setFrom(CustomFieldType value) {
    myFrom = value;
  }

  public CustomFieldType getTo() {
    return myTo;
  }

  public void setTo(CustomFieldType value) {
    myTo = value;
  }
}
