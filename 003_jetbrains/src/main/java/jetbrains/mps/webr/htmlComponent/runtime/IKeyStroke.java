package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

/**
 * Contract for a named key stroke with a description and display text, either for the current user
 * or for a given operating system and browser.
 */
public interface IKeyStroke {
  String getName();

  String getDescription();

  String getPresentation();

  String getPresentation(UserOS os, UserBrowser browser);
}
