package jetbrains.charisma.persistent;

public abstract class UserActionJob {
}
