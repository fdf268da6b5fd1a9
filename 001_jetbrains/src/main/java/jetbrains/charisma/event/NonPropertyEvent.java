package jetbrains.charisma.event;

public class NonPropertyEvent {
}
