package jetbrains.charisma.event;

public class EventIssueListener {
}
