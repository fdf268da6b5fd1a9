package jetbrains.charisma.eventRenderers;

public class CustomFieldChangeRenderer {
}
