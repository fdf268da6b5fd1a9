package jetbrains.charisma.event.security;

public class WorkItemProxyEvent {
}
