/*
 * Input value tied to a named request parameter. setParameterName must run first, because
 * populate, both getters and addFieldBinding all read that name. populate hands this value to its
 * ValuePopulator only when the request carries the parameter, and the getters read the labeled
 * input through ControllerOperations.
 */
package jetbrains.mps.webr.runtime.templateComponent;

import jetbrains.exodus.util.StringInterner;
import jetbrains.exodus.database.exceptions.EntityFieldHandler;

import jetbrains.mps.webr.runtime.requestProcessor.FieldBindingManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.textBuilder.PopulateParameters;

public class BoundValue<T> extends InputValue<T> {
  private String parameterName;
  /**
   * Passed to getLabeledInputValues so that multi-value input can be read as comma-separated.
   */
  private boolean commaSeparated = false;
  private ValuePopulator valuePopulator;

  public BoundValue(T value, ValuePopulator valuePopulator) {
    super(value);
    this.valuePopulator = valuePopulator;
  }

  public void populate(PopulateParameters populateParameters, TemplateComponentProvider componentProvider) {
    if (populateParameters.hasParameter(parameterName)) {
      valuePopulator.populate(this, componentProvider);
    }
  }

  public void setParameterName(String name) {
    parameterName = StringInterner.intern(name);
  }

  public void setCommaSeparated(boolean commaSeparated) {
    this.commaSeparated = commaSeparated;
  }

  public T getParameterValue(Class<T> parameterType) {
    return ControllerOperations.getLabeledInputValue(parameterName, parameterType);
  }

  /**
   * The result is cast to T unchecked, so T must match what getLabeledInputValues returns for the
   * given element type.
   */
  public T getParameterValues(Class elementParameterType) {
    return (T) ControllerOperations.getLabeledInputValues(parameterName, elementParameterType, commaSeparated);
  }

  /**
   * Registers the handler with the fieldBindingManager under this parameter name.
   * ExceptionHandlingUtil later uses this to map validation errors on that field back to this
   * input. A null handler is ignored.
   */
  public void addFieldBinding(EntityFieldHandler handler) {
    if (handler != null) {
      ((FieldBindingManager) ServiceLocator.getBean("fieldBindingManager")).addBinding(handler, parameterName);
    }
  }

  public static <T> BoundValue<T> create(T value, ValuePopulator valuePopulator) {
    return new BoundValue<T>(value, valuePopulator);
  }
}
