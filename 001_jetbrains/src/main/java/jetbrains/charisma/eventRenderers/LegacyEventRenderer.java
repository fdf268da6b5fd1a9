package jetbrains.charisma.eventRenderers;

public class LegacyEventRenderer {
}
