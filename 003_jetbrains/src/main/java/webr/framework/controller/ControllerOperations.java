package webr.framework.controller;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.webr.runtime.converter.ConvertException;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.fileupload.disk.DiskFileItem;

import webr.framework.controller.exception.LabeledInputException;
import webr.framework.runtime.response.ResponseAction;

/**
 * Reads the current request for controllers and templates: the event that was fired, its
 * parameters and the values of labeled inputs, converted to the type asked for.
 */
public class ControllerOperations {
  public static final String EVENT_NAME = "event_";
  public static final String EVENT_SOURCE = "event_source";

  private ControllerOperations() {
  }

  public static String getEventName() {
    return BaseApplication.getRequest().getParameter(EVENT_NAME);
  }

  public static String getEventSource() {
    return BaseApplication.getRequest().getParameter(EVENT_SOURCE);
  }

  public static <T> T getEventParameter(String name, Class<T> type) {
    return getLabeledInputValue(name, type);
  }

  /**
   * A value that does not convert is reported against the input it came from.
   */
  public static <T> T getLabeledInputValue(String name, Class<T> type) {
    // a file input's value is the file uploaded under its name
    if (DiskFileItem.class.equals(type)) {
      return (T) FileUploadRequestProcessor.getFileItem(name);
    }
    return convert(BaseApplication.getRequest().getParameter(name), name, type);
  }

  /**
   * All values of the input, or of its one comma-separated value, each converted.
   */
  public static <T> List<T> getLabeledInputValues(String name, Class<T> elementType, boolean commaSeparated) {
    String[] values = BaseApplication.getRequest().getParameterValues(name);
    if (commaSeparated && values != null && values.length == 1) {
      values = values[0].length() == 0 ? new String[0] : values[0].split(",");
    }
    List<T> result = new ArrayList<T>();
    if (values != null) {
      for (String value : values) {
        result.add(convert(value, name, elementType));
      }
    }
    return result;
  }

  public static ResponseAction getRedirectResponseAction(String url) {
    return ResponseFactory.getInstance().getRedirectResponse(url);
  }

  public static ResponseAction getDefaultResponseAction() {
    return ResponseFactory.getInstance().getDefaultResponse();
  }

  private static <T> T convert(String value, String name, Class<T> type) {
    try {
      return (T) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(value, type.getName());
    } catch (ConvertException e) {
      throw new LabeledInputException(e, name);
    }
  }
}
