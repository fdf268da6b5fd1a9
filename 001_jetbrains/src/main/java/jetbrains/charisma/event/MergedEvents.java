package jetbrains.charisma.event;

public class MergedEvents {
}
