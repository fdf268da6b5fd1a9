package jetbrains.charisma.persistent;

public class DefaultExceptionHandler {
}
