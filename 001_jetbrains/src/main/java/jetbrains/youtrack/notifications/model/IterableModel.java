/*
 * Copies the iterable into a list on first use and answers iteration, indexing and size from that
 * copy. Each item is wrapped only when it is handed to the template, and getAdaptedObject still
 * returns the original iterable.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.AdapterTemplateModel;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.TemplateSequenceModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lets templates list, count and index any iterable; the items are wrapped by the given wrapper.
 * The iterable is read once, on first use.
 */
public class IterableModel implements TemplateCollectionModel, TemplateSequenceModel, AdapterTemplateModel {
  private final Iterable iterable;
  protected final BeansWrapper wrapper;
  /**
   * Null until the first read; after that, later changes to the iterable are not seen by this
   * model.
   */
  private List<Object> items;

  public IterableModel(Iterable iterable, BeansWrapper wrapper) {
    this.iterable = iterable;
    this.wrapper = wrapper;
  }

  private List<Object> getItems() {
    if (items == null) {
      List<Object> result = new ArrayList<Object>();
      for (Object item : (Iterable<?>) iterable) {
        result.add(item);
      }
      items = result;
    }
    return items;
  }

  public TemplateModelIterator iterator() throws TemplateModelException {
    final Iterator<Object> it = getItems().iterator();
    return new TemplateModelIterator() {
      public TemplateModel next() throws TemplateModelException {
        // Wrapping happens on each call, so an item reached twice is wrapped twice.
        return wrapper.wrap(it.next());
      }

      public boolean hasNext() {
        return it.hasNext();
      }
    };
  }

  public TemplateModel get(int index) throws TemplateModelException {
    // An out-of-range index gives null instead of an exception; with three items, get(3) and
    // get(-1) both return null.
    return (index >= 0 && index < getItems().size() ? wrapper.wrap(getItems().get(index)) : null);
  }

  public int size() throws TemplateModelException {
    return getItems().size();
  }

  public Object getAdaptedObject(Class hint) {
    return iterable;
  }
}
