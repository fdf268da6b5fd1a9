/*
 * Exposes an EntityWrapper to templates as a hash, a string and an adapter. A key lookup returns
 * the wrapped property value when the entity has that property, otherwise a callable
 * EntityMethodModel when it has that method, otherwise an error. getAccessor hands the
 * EntityWrapper to EntityMethodModel when this model is passed as a method argument.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.beans.InvalidPropertyException;
import freemarker.template.AdapterTemplateModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import jetbrains.youtrack.workflow.wrappers.EntityWrapper;

public class EntityModel implements TemplateHashModel, TemplateScalarModel, AdapterTemplateModel, SafelyAccessible {
  private EntityWrapper entityAccessWrapper;
  private BeansWrapper wrapper;

  public EntityModel(EntityWrapper accessor, BeansWrapper wrapper) {
    entityAccessWrapper = accessor;
    this.wrapper = wrapper;
  }

  public TemplateModel get(String name) throws TemplateModelException {
    try {
      // Properties are checked before methods, so a property shadows a method of the same name.
      if (entityAccessWrapper.hasProperty(name))
        return wrapper.wrap(entityAccessWrapper.get(name));
      else if (entityAccessWrapper.hasMethod(name))
        return new EntityMethodModel(name, entityAccessWrapper, wrapper);
      else {
        // InvalidPropertyException is a TemplateModelException, not a RuntimeException, so the
        // catch below passes it through without rewrapping it.
        throw new InvalidPropertyException("No such entity property or method: " + name);
      }
    } catch (RuntimeException re) {
      throw new TemplateModelException("Getting property " + name + " threw an exception", re);
    }
  }

  /**
   * Empty only when no wrapper was supplied. An entity with no properties still counts as
   * non-empty.
   */
  public boolean isEmpty() throws TemplateModelException {
    return entityAccessWrapper == null;
  }

  @Override
  public String getAsString() throws TemplateModelException {
    return entityAccessWrapper.toString();
  }

  /**
   * The hint is ignored. Unwrapping yields the underlying entity rather than the EntityWrapper.
   */
  public Object getAdaptedObject(Class hint) {
    return entityAccessWrapper.getEntity();
  }

  public Object getAccessor() {
    return entityAccessWrapper;
  }
}
