/*
 * A defaults holder for String values that keeps no value of its own. Clearing and setting do
 * nothing, reads give an empty sequence, and both entity methods return null. Its only real output
 * comes from the two factory methods, which copy the inherited empty-field text and auto-attached
 * flag into a fresh bundle or user defaults object.
 */
package jetbrains.charisma.customfields.ui.prototypeMaster;

import java.util.Collections;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldDefaultsInfo;
import jetbrains.charisma.customfields.complex.user.UserCustomFieldDefaultsInfo;
import jetbrains.charisma.customfields.ui.master.MasterException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class UndefinedDefaultsInfo extends ModifiableDefaultsInfo<String> {
  public UndefinedDefaultsInfo() {
    super();
    this.initDefault();
  }

  @Override
  public void clearDefaultValues() {
  }

  @Override
  public void setDefaultValues(Iterable<String> values) {
  }

  @Override
  public Iterable<String> getDefaultValues() {
    return Sequence.fromIterable(Collections.<String>emptyList());
  }

  @Override
  public void checkAutoAttachedConstraints() throws MasterException {
  }

  @Override
  public Entity getEditedDefaults() {
    return null;
  }

  @Override
  public Entity create(Entity prototype) {
    return null;
  }

  public BundleCustomFieldDefaultsInfo createBundleCustomFieldDefaultsInfo() {
    // The new info is built with a null argument, so only the two copied settings carry over from
    // this object.
    BundleCustomFieldDefaultsInfo def = new BundleCustomFieldDefaultsInfo(null);
    def.setEmptyFieldText(this.getEmptyFieldText());
    def.setAutoAttached(this.getAutoAttached());
    return def;
  }

  public UserCustomFieldDefaultsInfo createUserCustomFieldDefaultsInfo() {
    UserCustomFieldDefaultsInfo def = new UserCustomFieldDefaultsInfo(null);
    def.setEmptyFieldText(this.getEmptyFieldText());
    def.setAutoAttached(this.getAutoAttached());
    return def;
  }
}
