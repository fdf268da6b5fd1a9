package jetbrains.charisma.event;

public class EventImportUtil {
}
