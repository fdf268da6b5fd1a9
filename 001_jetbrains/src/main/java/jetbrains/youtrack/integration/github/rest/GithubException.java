/*
 * Base exception of the GitHub integration; it is unchecked, since methods throw it without
 * declaring it. It holds either a localized message or a wrapped cause such as an IOException.
 */
package jetbrains.youtrack.integration.github.rest;

import jetbrains.mps.internationalization.runtime.LocalizationObject;
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException;

public class GithubException extends LocalizedLogicException {
  public GithubException(LocalizationObject l10nObject) {
    super(l10nObject);
  }

  public GithubException(Exception exception) {
    super(exception);
  }
}
