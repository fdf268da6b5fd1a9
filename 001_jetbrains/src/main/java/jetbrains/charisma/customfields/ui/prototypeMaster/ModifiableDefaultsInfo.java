/*
 * Holds the editable defaults of a custom field prototype: a bundle attach policy byte (0, 1 or 2)
 * plus an auto-attached flag, the chosen bundle, whether the field may be empty and its empty
 * text. Subclasses supply the typed default values and entity creation. The submit methods set
 * policy and bundle together, and any real bundle change clears the default values first;
 * checkAutoAttachedConstraints then validates the combination.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.exodus.entitystore.Entity;

public abstract class ModifiableDefaultsInfo<T> {
  protected static final boolean DEFAULT_CAN_BE_EMPTY = true;
  protected static final String DEFAULT_EMPTY_TEXT = "";
  protected static final byte DEFAULT_ATTACH_POLICY = 0;

  private static final boolean DEFAULT_AUTO_ATTACHED = false;

  protected Entity bundle;
  protected boolean noPolicy;

  private boolean myAutoAttached;
  private byte myAttachBundlePolicy;
  private boolean myCanBeEmpty;
  private String myEmptyFieldText;

  /**
   * Afterwards policy is 0 and auto-attached is false, so hasNoPolicy returns true.
   */
  protected void initDefault() {
    setAttachBundlePolicy(DEFAULT_ATTACH_POLICY);
    setCanBeEmpty(DEFAULT_CAN_BE_EMPTY);
    setEmptyFieldText(DEFAULT_EMPTY_TEXT);
    setAutoAttached(DEFAULT_AUTO_ATTACHED);
    bundle = null;
  }

  public abstract Iterable<T> getDefaultValues();

  public abstract void setDefaultValues(Iterable<T> v);

  public abstract void clearDefaultValues();

  public abstract Entity create(Entity prototype);

  public abstract Entity getEditedDefaults();

  public Entity getBundle() {
    return bundle;
  }

  // policy 0 without auto-attachment: no bundle is attached
  public boolean hasNoPolicy() {
    // Policy 0 is split by the auto-attached flag, so for policy 0 exactly one of hasNoPolicy and
    // hasUsePolicy holds.
    return getAttachBundlePolicy() == DEFAULT_ATTACH_POLICY && !getAutoAttached();
  }

  // policy 2: a new bundle is created
  public boolean hasCreatePolicy() {
    return getAttachBundlePolicy() == 2;
  }

  // policy 1: the selected bundle is cloned
  public boolean hasClonePolicy() {
    return getAttachBundlePolicy() == 1;
  }

  // policy 0 with auto-attachment: the selected bundle is used
  public boolean hasUsePolicy() {
    return getAttachBundlePolicy() == 0 &&
        getAutoAttached();
  }

  /**
   * Drops the bundle and forces canBeEmpty to true; the clone and use variants leave canBeEmpty as
   * it was.
   */
  public boolean submitNoPolicy() {
    setAttachBundlePolicy((byte) 0);
    setBundle(null);
    setCanBeEmpty(true);
    return true;
  }

  public boolean submitCreatePolicy() {
    setAttachBundlePolicy((byte) 2);
    setBundle(null);
    setCanBeEmpty(true);
    return true;
  }

  public boolean submitClonePolicy(Entity newBundle) {
    setAttachBundlePolicy((byte) 1);
    setBundle(newBundle);
    return true;
  }

  public boolean submitUsePolicy(Entity newBundle) {
    // Only the policy byte is set here, not auto-attached, so hasUsePolicy becomes true only if
    // the flag is already set.
    setAttachBundlePolicy((byte) 0);
    setBundle(newBundle);
    return true;
  }

  private void setBundle(Entity bundle) {
    // Reselecting the same bundle keeps the defaults; only a different bundle, including a change
    // to or from null, clears them before the field is replaced.
    if (!EntityOperations.equals(getBundle(), bundle)) {
      clearDefaultValues();
      this.bundle = bundle;
    }
  }

  public void checkAutoAttachedConstraints() throws MasterException {
    if (getAutoAttached()) {
      // Both bytes are boxed for comparison; with policy 2 a null bundle passes, while policy 0 or
      // 1 with no bundle throws.
      if (nullSafeEquals(getAttachBundlePolicy(), (byte) 2)) {
        return;
      }
      // an auto-attached field needs a bundle unless a new one is created
      if (EntityOperations.equals(bundle, null)) {
        throw new DefaultBundleException();
      }
    }
  }

  public boolean getAutoAttached() {
    return myAutoAttached;
  }

  public void setAutoAttached(boolean autoAttached) {
    myAutoAttached = autoAttached;
  }

  public byte getAttachBundlePolicy() {
    return myAttachBundlePolicy;
  }

  public void setAttachBundlePolicy(byte attachBundlePolicy) {
    myAttachBundlePolicy = attachBundlePolicy;
  }

  public boolean getCanBeEmpty() {
    return myCanBeEmpty;
  }

  public void setCanBeEmpty(boolean canBeEmpty) {
    myCanBeEmpty = canBeEmpty;
  }

  public String getEmptyFieldText() {
    return myEmptyFieldText;
  }

  public void setEmptyFieldText(String emptyFieldText) {
    myEmptyFieldText = emptyFieldText;
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }
}
