/*
 * JAXB-bound error body that serialises as an error element whose text is the message; the status
 * code and cause stay on the object but are excluded from the XML.
 */
package jetbrains.mps.webr.rpc.rest.runtime;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;

@XmlRootElement(name="error")
public class ErrorBean {
  @XmlValue
  public String message;

  @XmlTransient
  public int statusCode;

  @XmlTransient
  public Throwable cause;

  public ErrorBean() {
  }

  public ErrorBean(String message, int errorCode) {
    this.message = message;
    this.statusCode = errorCode;
  }

  /**
   * The message is null when the throwable has none. Overload choice follows the argument's static
   * type, so a ConstraintsValidationException typed as Throwable lands here.
   */
  public ErrorBean(Throwable e, int errorCode) {
    this.cause = e;
    message = e.getMessage();
    this.statusCode = errorCode;
  }

  /**
   * The message joins each cause's message with newlines, e.g. two violations give two lines.
   */
  public ErrorBean(ConstraintsValidationException e, int errorCode) {
    final Iterable<DataIntegrityViolationException> causes = e.getCauses();
    message = IterableUtils.join(Sequence.fromIterable(causes).select(new ISelector<DataIntegrityViolationException, String>() {
      @Override
      public String select(DataIntegrityViolationException it) {
        return it.getMessage();
      }
    }), "\n");
    this.cause = e;
    this.statusCode = errorCode;
  }
}
