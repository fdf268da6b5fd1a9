/*
 * Maps entity field handlers to the names of their form inputs for the length of one HTTP request.
 * The map is kept as an attribute of the current request and created on first use, so each request
 * starts with no bindings.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import jetbrains.exodus.database.exceptions.EntityFieldHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import webr.framework.controller.BaseApplication;

/**
 * Keeps references from field handlers to input identifiers inside the current request.
 */
public class FieldBindingManager {

  /**
   * The class name prefix keeps the key apart from other request attributes.
   */
  private static String BINDING_ATTRIBUTE_NAME = FieldBindingManager.class.getName() + ".BINDING_ATTRIBUTE_NAME";

  /**
   * A second binding for the same handler replaces the first.
   */
  public void addBinding(EntityFieldHandler entityFieldHandler, String inputName) {
    getBindings().put(entityFieldHandler, inputName);
  }

  public String getInputName(EntityFieldHandler entityFieldHandler) {
    // Returns null for a handler that has no binding in this request.
    return getBindings().get(entityFieldHandler);
  }

  private Map<EntityFieldHandler, String> getBindings() {
    HttpServletRequest request = BaseApplication.getRequest();
    // The attribute is written only by this class, always as this map type.
    Map<EntityFieldHandler, String> bindings = (Map<EntityFieldHandler, String>) request.getAttribute(BINDING_ATTRIBUTE_NAME);
    if (bindings == null) {
      bindings = new HashMap<EntityFieldHandler, String>();
      request.setAttribute(BINDING_ATTRIBUTE_NAME, bindings);
    }
    return bindings;
  }

}
