package jetbrains.charisma.persistent;

public class QuartzThreadExecutor {
}
