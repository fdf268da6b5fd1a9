/*
 * Container bean for the replace listeners. The list starts empty, so an unconfigured collection
 * yields an empty list rather than null. setListeners swaps the whole list reference, and
 * getListeners returns it without copying.
 */
package jetbrains.charisma.customfields.complex.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners told of a replaced field prototype (bean "customFieldPrototypeReplaceListeners").
 */
public class CustomFieldReplaceListenersCollection {
  private List<CustomFieldPrototypeReplaceListener> listeners = new ArrayList<CustomFieldPrototypeReplaceListener>();

  public CustomFieldReplaceListenersCollection() {
  }

  public List<CustomFieldPrototypeReplaceListener> getListeners() {
    return listeners;
  }

  public void setListeners(List<CustomFieldPrototypeReplaceListener> listeners) {
    this.listeners = listeners;
  }
}
