package jetbrains.charisma.user.profile;

import jetbrains.charisma.main.FeatureFlag;

/**
 * This one returns visibility dependent on the value of specific feature flag.
 */
public class FeatureDependantProfileCheckboxVisibility implements ProfileCheckboxVisiblity {
  private final FeatureFlag flag;

  public FeatureDependantProfileCheckboxVisibility(FeatureFlag flag) {
    this.flag = flag;
  }

  @Override
  public boolean get() {
    // The flag is read on every call, so visibility follows later flag changes.
    return flag.isEnabled();
  }
}
