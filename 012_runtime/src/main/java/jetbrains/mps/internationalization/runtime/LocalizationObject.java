/*
 * A deferred message lookup by id and parameters. Each call fetches the bean named localizer from
 * ServiceLocator and asks it for the text, so the result follows that localizer's locale at call
 * time.
 */
package jetbrains.mps.internationalization.runtime;

import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class LocalizationObject implements Localization {
  private String id;
  private Object[] params;

  public LocalizationObject(String id, Object... params) {
    this.id = id;
    this.params = params;
  }

  public String getLocalizedMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(this.id, this.params);
  }

  public String getDefaultMessage() {
    return ((Localizer) ServiceLocator.getBean("localizer")).getDefaultMsg(this.id, this.params);
  }
}
