package jetbrains.youtrack.notifications.accessData;

public interface IssueAdapter {
}
