package jetbrains.charisma.persistence.user;

public class DraftFlushException extends RuntimeException {
}
