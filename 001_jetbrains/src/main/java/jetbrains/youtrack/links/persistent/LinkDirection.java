/*
 * Selects which end of a link a lookup covers; ModernIssueLinkHistory asks the associations cache
 * for BOTH.
 */
package jetbrains.youtrack.links.persistent;

/**
 * Which end of a link is looked at: from the source (OUTWARD), from the target (INWARD), or
 * either (BOTH, also used for undirected links).
 */
public enum LinkDirection {
  OUTWARD,
  INWARD,
  BOTH
}
