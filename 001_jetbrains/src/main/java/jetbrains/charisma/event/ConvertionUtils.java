package jetbrains.charisma.event;

public class ConvertionUtils {
}
