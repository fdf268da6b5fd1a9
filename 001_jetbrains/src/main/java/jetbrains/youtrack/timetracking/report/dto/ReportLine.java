/*
 * One report row, for a user or for an issue, within a group name. It holds the total duration, a
 * duration per work type and an estimation, all added up through increase. GroupKey identifies a
 * row while items are being merged.
 */
package jetbrains.youtrack.timetracking.report.dto;

import java.util.HashMap;
import java.util.Map;

public class ReportLine {
  private String myUserName;
  private String myIssueId;
  private String myIssueSummary;
  private int myDuration;
  private Map<String, Integer> myTypeDurations;
  private int myEstimation;
  private String myGroupName;

  public ReportLine(String userName, String issueId, String issueSummary, String groupName) {
    setUserName(userName);
    setIssueId(issueId);
    setIssueSummary(issueSummary);
    setDuration(0);
    setEstimation(0);
    setGroupName(groupName);
    setTypeDurations(new HashMap<String, Integer>());
  }

  /**
   * Duration goes into both the total and the bucket for its type. For example, calls with ("Dev",
   * 30) and ("Dev", 45) give a total of 75 and a Dev bucket of 75. A null type becomes its own
   * bucket, since HashMap accepts a null key.
   */
  public void increase(String type, int duration, int estimation) {
    setDuration(getDuration() + duration);
    setEstimation(getEstimation() + estimation);
    int currentDuration = 0;
    if (getTypeDurations().containsKey(type)) {
      currentDuration = getTypeDurations().get(type);
    }
    getTypeDurations().put(type, currentDuration + duration);
  }

  public String getUserName() {
    return myUserName;
  }

  private void setUserName(String value) {
    myUserName = value;
  }

  public String getIssueId() {
    return myIssueId;
  }

  private void setIssueId(String value) {
    myIssueId = value;
  }

  public String getIssueSummary() {
    return myIssueSummary;
  }

  private void setIssueSummary(String value) {
    myIssueSummary = value;
  }

  public int getDuration() {
    return myDuration;
  }

  private void setDuration(int value) {
    myDuration = value;
  }

  public Map<String, Integer> getTypeDurations() {
    return myTypeDurations;
  }

  private void setTypeDurations(Map<String, Integer> value) {
    myTypeDurations = value;
  }

  public int getEstimation() {
    return myEstimation;
  }

  private void setEstimation(int value) {
    myEstimation = value;
  }

  public String getGroupName() {
    return myGroupName;
  }

  private void setGroupName(String value) {
    myGroupName = value;
  }

  /**
   * Map key that pairs the row's owner (author name or issue id) with the group name.
   */
  public static class GroupKey {
    private String itemId;
    private String groupName;
    public GroupKey(String itemId, String groupName) {
      this.itemId = itemId;
      this.groupName = groupName;
    }
    /**
     * itemId must be non-null here. A null and an empty group name both add 0 to the hash, but
     * equals still tells them apart.
     */
    public int hashCode() {
      return itemId.hashCode() + (groupName == null || groupName.length() == 0 ? 0 : groupName.hashCode());
    }
    /**
     * Anything that is not a GroupKey compares unequal; both fields are compared so that two nulls
     * count as equal.
     */
    public boolean equals(Object object) {
      GroupKey that = asInstance(object, GroupKey.class);
      return that != null && nullSafeIdEquals(that.itemId, this.itemId) && nullSafeEquals(that.groupName, this.groupName);
    }
    /**
     * The unchecked cast is guarded by isInstance, so a wrong type gives null instead of an
     * exception.
     */
    private static <T> T asInstance(Object o, Class<T> type) {
      return type.isInstance(o) ? (T) o : null;
    }
    private static boolean nullSafeEquals(Object a, Object b) {
      return a != null ? a.equals(b) : a == b;
    }
    private static boolean nullSafeIdEquals(Object a, Object b) {
      return a != null ? a.equals(b) : a == b;
    }
  }
}
