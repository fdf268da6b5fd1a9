package jetbrains.charisma.event;

public class SingleEvent {
}
