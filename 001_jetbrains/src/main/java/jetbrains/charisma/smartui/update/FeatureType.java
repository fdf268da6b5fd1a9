/*
 * Two-constant enumeration with no fields or methods.
 */
package jetbrains.charisma.smartui.update;

public enum FeatureType {
    /**
     * Declaration order fixes ordinals: COMMON is 0, ADMIN is 1.
     */
    COMMON, ADMIN;
}
