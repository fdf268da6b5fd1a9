/*
 * GithubException whose localized message carries a free-text reason why the hook settings were
 * rejected.
 */
package jetbrains.youtrack.integration.github.rest;

import jetbrains.mps.internationalization.runtime.LocalizationObject;

public class BadHookSettingsException extends GithubException {
  public BadHookSettingsException(String reason) {
    super(new LocalizationObject("BadHookSettingsException.Reason_{0}", new Object[]{reason}));
  }
}
