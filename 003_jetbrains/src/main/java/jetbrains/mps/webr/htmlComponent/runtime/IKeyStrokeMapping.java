package jetbrains.mps.webr.htmlComponent.runtime;

import jetbrains.mps.webr.runtime.util.UserBrowser;
import jetbrains.mps.webr.runtime.util.UserOS;

/**
 * Contract that pairs a key combination with a test of whether it applies to an operating system
 * and browser.
 */
public interface IKeyStrokeMapping {
  IKey getKey();

  boolean isApplicable(UserOS os, UserBrowser browser);
}
