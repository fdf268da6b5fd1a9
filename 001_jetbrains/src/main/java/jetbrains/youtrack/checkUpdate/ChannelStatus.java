package jetbrains.youtrack.checkUpdate;

/**
 * Declaration order EAP < BETA < RELEASE is what matches compares, so reordering the constants
 * changes which channel is chosen.
 */
public enum ChannelStatus {
  EAP,
  BETA,
  RELEASE;

  /**
   * Check that the new channel status matches this one. The new status must not be "earlier" than this status
   * in the order of the enum, and it must be "earlier" than the old status unless the old status hasn't been specified.
   *
   * @param newStatus Status of the new channel
   * @param oldStatus Status of the old channel
   * @return          True if the new status matches the specification
   */
  public boolean matches(ChannelStatus newStatus, ChannelStatus oldStatus) {
    if (newStatus == null) {
      return false;
    }
    if (newStatus.compareTo(this) < 0) {
      return false;
    }
    if (oldStatus == null) {
      return true;
    }
    // For example, with this as BETA, a RELEASE channel is accepted first, a later BETA replaces
    // it, and EAP is never accepted.
    return newStatus.compareTo(oldStatus) < 0;
  }
}
