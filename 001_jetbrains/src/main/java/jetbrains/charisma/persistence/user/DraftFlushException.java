/*
 * Unchecked wrapper that carries a LogicException both as its cause and as a typed field, so
 * callers get it back without casting getCause.
 */
package jetbrains.charisma.persistence.user;

import jetbrains.mps.webr.runtime.templateComponent.LogicException;

/**
 * Reporting a draft failed because the workflow rejected it; the workflow's error is kept so the
 * caller can show it.
 */
public class DraftFlushException extends RuntimeException {
  private final LogicException exception;

  public DraftFlushException(LogicException exception) {
    super(exception);
    this.exception = exception;
  }

  public LogicException getException() {
    return exception;
  }
}
