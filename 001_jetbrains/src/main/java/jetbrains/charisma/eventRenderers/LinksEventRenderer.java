package jetbrains.charisma.eventRenderers;

public class LinksEventRenderer {
}
