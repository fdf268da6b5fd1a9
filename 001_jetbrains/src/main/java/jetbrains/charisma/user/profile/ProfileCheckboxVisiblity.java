package jetbrains.charisma.user.profile;

/**
 * Single-method boolean callback, read through get, for profile checkbox visibility.
 */
public interface ProfileCheckboxVisiblity {

  public boolean get();

}
