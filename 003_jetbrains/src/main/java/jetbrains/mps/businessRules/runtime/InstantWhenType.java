package jetbrains.mps.businessRules.runtime;

/**
 * When an instant condition fires: before a DNQ flush, after one, or without DNQ.
 */
public enum InstantWhenType {
    DNQ_BEFORE_FLUSH,
    DNQ_AFTER_FLUSH,
    NOT_DNQ;
}
