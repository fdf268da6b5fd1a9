package jetbrains.charisma.eventRenderers;

public abstract class EventRenderer {
}
