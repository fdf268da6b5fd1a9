/*
 * Wraps a conversion failure with the name of the request parameter it came from. The conversion
 * exception becomes the cause and supplies the message, and getConvertException returns it with
 * its own type.
 */
package webr.framework.controller.exception;

import jetbrains.mps.webr.runtime.converter.ConvertException;

/**
 * A request value that did not convert, with the name of the input it came from.
 */
public class LabeledInputException extends RuntimeException {
  private final ConvertException convertException;
  private final String parameterName;

  public LabeledInputException(ConvertException convertException, String parameterName) {
    // Reads the message from convertException, so a null convertException fails here with a
    // NullPointerException.
    super(convertException.getMessage(), convertException);
    this.convertException = convertException;
    this.parameterName = parameterName;
  }

  public ConvertException getConvertException() {
    return convertException;
  }

  public String getParameterName() {
    return parameterName;
  }
}
