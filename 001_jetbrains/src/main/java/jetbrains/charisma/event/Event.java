package jetbrains.charisma.event;

public abstract class Event {
}
