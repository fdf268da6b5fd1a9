package jetbrains.charisma.persistent;

public class SecurityLog {
}
