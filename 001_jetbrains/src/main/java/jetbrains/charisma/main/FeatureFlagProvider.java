/*
 * A plain holder: getFlags returns null until setFlags is called, and after that hands back the
 * very list that was set.
 */
package jetbrains.charisma.main;

import java.util.List;

/**
 * Holds the feature flags list set through setFlags.
 */
public class FeatureFlagProvider {
  private List<FeatureFlag> myFlags;

  public FeatureFlagProvider() {
  }

  public List<FeatureFlag> getFlags() {
    return myFlags;
  }

  public void setFlags(List<FeatureFlag> value) {
    myFlags = value;
  }
}
