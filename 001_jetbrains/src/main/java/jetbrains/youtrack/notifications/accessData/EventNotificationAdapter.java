package jetbrains.youtrack.notifications.accessData;

public interface EventNotificationAdapter {
}
