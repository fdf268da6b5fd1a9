/*
 * A key stroke whose description is a localized message looked up by its localizationId.
 */
package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LocalizedKeyStroke extends BaseKeyStroke {
  private String localizationId;

  public LocalizedKeyStroke() {
  }

  public String getDescription() {
    // Resolved on every call through the "localizer" bean, with no message arguments.
    return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg(this.localizationId, new Object[0]);
  }

  public void setLocalizationId(String localizationId) {
    this.localizationId = localizationId;
  }
}
