package jetbrains.charisma.event;

public class PropertyEvent {
}
