package jetbrains.charisma.event;

public class EventMarker {
}
