/*
 * Lets a template call a named method on an EntityWrapper. exec invokes the method by name, either
 * with no arguments or with the unwrapped template arguments, and wraps the result through the
 * shared BeansWrapper. Any RuntimeException from the call is turned into a TemplateModelException
 * carrying a localized message with the method name.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.Iterator;
import java.util.List;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.workflow.wrappers.EntityWrapper;

public class EntityMethodModel implements TemplateMethodModelEx {
  private EntityWrapper entityAccessWrapper;
  private BeansWrapper wrapper;
  private String methodName;

  public EntityMethodModel(String method, EntityWrapper accessor, BeansWrapper wrapper) {
    methodName = method;
    entityAccessWrapper = accessor;
    this.wrapper = wrapper;
  }

  public Object exec(List argumnets) throws TemplateModelException {
    try {
      // A null or empty argument list selects the no-argument invoke overload.
      if (argumnets == null || argumnets.isEmpty()) {
        return wrapper.wrap(entityAccessWrapper.invoke(methodName));
      }

      // For example, an EntityModel argument is passed to the method as its EntityWrapper, not as
      // the raw entity.
      final Object[] args = unwrapArgumentsSafely(argumnets); // convert safely accessible models to their accessors
      return wrapper.wrap(entityAccessWrapper.invoke(methodName, args));
    } catch (RuntimeException re) {
      // Only RuntimeExceptions are converted here, and the original exception is kept as the
      // cause. A TemplateModelException thrown while unwrapping arguments propagates unchanged.
      throw new TemplateModelException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("EntityMethodModel.Method", new Object[]{methodName}), re);
    }
  }

  /**
   * The returned array has the same size and order as the argument list. It would be null for a
   * null list, but exec never calls this with one.
   */
  private Object[] unwrapArgumentsSafely(List arguments) throws TemplateModelException {
    Object[] args = null;
    if (arguments != null) {
      int size = arguments.size();
      args = new Object[size];

      int i = 0;

      for (Iterator it = arguments.iterator(); it.hasNext(); ) {
        TemplateModel model = (TemplateModel) it.next();
        Object unwrapped;

        if (model instanceof SafelyAccessible) {
          unwrapped = ((SafelyAccessible) model).getAccessor();
        } else {
          // Any other model goes through the BeansWrapper's own unwrap, which can throw
          // TemplateModelException for models it cannot convert.
          unwrapped = wrapper.unwrap(model);    // try unwrap non-safely-accessible object
        }
        args[i++] = unwrapped;
      }
    }

    return args;
  }
}
