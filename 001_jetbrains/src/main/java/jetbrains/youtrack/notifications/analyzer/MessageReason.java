package jetbrains.youtrack.notifications.analyzer;

public class MessageReason {
}
