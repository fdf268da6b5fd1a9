/*
 * Turns exceptions raised while handling a request into client-side error responses. Outside an
 * XMLHttpRequest nothing is converted and the exception is rethrown. For an XMLHttpRequest, each
 * known exception type becomes a JavaScript command response added to the application's composite
 * command, and the boolean result tells the caller whether the exception still needs handling.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.DatabaseStateIsReadonlyException;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.FieldBindingManager;
import jetbrains.mps.webr.runtime.requestProcessor.JsResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ErrorMessageManager;
import webr.framework.controller.exception.LabeledInputException;
import webr.framework.runtime.response.CommandResponseAction;

public class ExceptionHandlingUtil {
  public ExceptionHandlingUtil() {
  }

  /**
   * Returns false when the exception was turned into a response and true when the caller must deal
   * with it, as AbstractTransactionExecutor does by rethrowing. For example, an IOException in a
   * plain page request is rethrown wrapped in a RuntimeException. In an XMLHttpRequest the same
   * IOException reaches the last branch and yields true.
   */
  public static boolean handleException(Throwable e) {
    if (!(ResponseFactory.isXMLHttpRequest())) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        throw new RuntimeException(e);
      }
    }
    // The first matching type wins, so an exception that is an instance of several listed types
    // gets the earliest handler.
    if (e instanceof ConstraintsValidationException) {
      handleConstraintsValidationException((ConstraintsValidationException) e);
    } else if (e instanceof LabeledInputException) {
      handleLabeledInputException((LabeledInputException) e);
    } else if (e instanceof SecurityException) {
      handleSecurityException((SecurityException) e);
    } else if (e instanceof DatabaseStateIsReadonlyException) {
      handleDatabaseStateIsReadonlyException((DatabaseStateIsReadonlyException) e);
    } else if (e instanceof LogicException) {
      handleLogicException((LogicException) e);
    } else {
      return true;
    }
    return false;
  }

  /**
   * Sends a forbidden response carrying the exception message.
   */
  protected static void handleSecurityException(SecurityException e) {
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();
    CommandResponseAction commandResponseAction = factory.getForbiddenResponse(e.getMessage());
    BaseApplication.getCompositeCommand().addCommand(commandResponseAction);
  }

  /**
   * Builds a single error message that carries the parameter name taken from the exception.
   */
  protected static void handleLabeledInputException(LabeledInputException e) {
    Iterable<ErrorMessageManager.Message> messages = ListSequence.fromListAndArray(new ArrayList<ErrorMessageManager.Message>(), new ErrorMessageManager.Message(e.getConvertException().getDisplayMessage(), ErrorMessageManager.Severity.ERROR, e.getParameterName()));
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();
    CommandResponseAction commandResponseAction = factory.getShowErrorMessagesResponse(messages);
    BaseApplication.getCompositeCommand().addCommand(commandResponseAction);
  }


  /**
   * The message has no input name, so it is not tied to any field.
   */
  protected static void handleLogicException(LogicException e) {
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();
    List<ErrorMessageManager.Message> messages = ListSequence.fromListAndArray(new ArrayList<ErrorMessageManager.Message>(), new ErrorMessageManager.Message(e.getMessage(), ErrorMessageManager.Severity.ERROR, null));
    BaseApplication.getCompositeCommand().addCommand(factory.getShowErrorMessagesResponse(messages));
  }

  /**
   * A read-only database is reported as an internal server error carrying the exception message.
   */
  protected static void handleDatabaseStateIsReadonlyException(DatabaseStateIsReadonlyException e) {
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();
    CommandResponseAction commandResponseAction = (CommandResponseAction) factory.getInternalServerErrorResponse(
      e.getMessage());
    BaseApplication.getCompositeCommand().addCommand(commandResponseAction);
  }

  /**
   * Produces one error message per cause. The input name comes from the fieldBindingManager, which
   * maps the cause's field handler back to the parameter registered through
   * BoundValue.addFieldBinding. Simple property failures also carry the property name.
   */
  protected static void handleConstraintsValidationException(ConstraintsValidationException e) {
    Iterable<DataIntegrityViolationException> causes = e.getCauses();
    Iterable<ErrorMessageManager.Message> messages = Sequence
      .fromIterable(causes)
      .select(new ISelector<DataIntegrityViolationException, ErrorMessageManager.Message>() {
        public ErrorMessageManager.Message select(DataIntegrityViolationException it) {
          return new ErrorMessageManager.Message(it.getDisplayMessage(), ErrorMessageManager.Severity.ERROR, ((FieldBindingManager) ServiceLocator.getBean
            ("fieldBindingManager")).getInputName(it.getEntityFieldHandler()), (it instanceof SimplePropertyValidationException) ? ((SimplePropertyValidationException) it).getPropertyName() : null);
        }
      });
    JsResponseFactory factory = ResponseFactory.getJsResponseFactory();
    CommandResponseAction commandResponseAction = factory.getShowErrorMessagesResponse(messages);
    BaseApplication.getCompositeCommand().addCommand(commandResponseAction);
  }

}
