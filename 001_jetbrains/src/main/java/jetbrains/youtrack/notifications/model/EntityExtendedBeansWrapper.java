/*
 * Adapts objects for FreeMarker templates so that workflow entity wrappers, persistent entities,
 * issues and iterables become template models that resolve through the workflow layer. wrap tests
 * the object against a fixed sequence of type checks and returns on the first match. Anything
 * unmatched falls through to the default DefaultObjectWrapper behaviour. The ValueResolver is
 * created once in the constructor and is used only to wrap plain Entity objects. Model factory
 * lookups for Iterable classes are redirected so that those values also become IterableModel.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.util.ModelFactory;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.ObjectWrapper;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.notifications.accessData.IssueEntityAdapter;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.wrappers.EntityWrapper;
import jetbrains.youtrack.workflow.wrappers.ImmutableIterableWrapper;
import jetbrains.youtrack.workflow.wrappers.IssueWrapper;
import jetbrains.youtrack.workflow.wrappers.ValueResolveUtil;
import jetbrains.youtrack.workflow.wrappers.ValueResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EntityExtendedBeansWrapper extends DefaultObjectWrapper {
  /**
   * Returned by getModelFactory for every class assignable to Iterable. The cast to BeansWrapper
   * holds for this wrapper because DefaultObjectWrapper extends BeansWrapper.
   */
  private static final ModelFactory ITERABLE_FACTORY = new ModelFactory() {
    public TemplateModel create(Object object, ObjectWrapper wrapper) {
      return new IterableModel(
          (Iterable) object,
          (BeansWrapper) wrapper);
    }
  };

  protected static Log log = LogFactory.getLog(EntityExtendedBeansWrapper.class);
  private ValueResolver resolver;

  public EntityExtendedBeansWrapper(ValueResolveUtil valueResolveUtil) {
    // Null values are wrapped as NullModel instead of getting the default null handling.
    setNullModel(new NullModel());
    // A fresh EventContext is bound once here, and every raw Entity passed to wrap is resolved
    // through this same resolver.
    resolver = valueResolveUtil.getValueResolver(new EventContext());
  }

  @Override
  public TemplateModel wrap(Object object) throws TemplateModelException {
    // Strings are tested first so that they always become plain scalars and never reach the
    // Iterable or bean handling below.
    if (object instanceof String) {
      return new SimpleScalar((String) object);
    }

    // IssueWrapper is tested before EntityWrapper. Issue wrappers therefore become an
    // IssueEntityAdapter, which is wrapped by the default wrapper, rather than an EntityModel.
    if (object instanceof IssueWrapper) {
      return super.wrap(new IssueEntityAdapter(((IssueWrapper) object).getIssue()));
    } else if (object instanceof EntityWrapper) {
      return new EntityModel((EntityWrapper) object, this);
    } else if (DnqUtils._instanceOf(object, "Issue")) {
      return super.wrap(new IssueEntityAdapter(DnqUtils.cast(object, "Issue")));
    } else if (object instanceof Entity) {
      return new EntityModel(resolver.wrapEntity((Entity) object), this);
    } else if (object instanceof ImmutableIterableWrapper) {
      return new EntityIterableModel((ImmutableIterableWrapper) object, this);
    } else if (object instanceof Iterable) {
      return new IterableModel((Iterable) object, this);
    }

    return super.wrap(object);
  }

  @Override
  protected ModelFactory getModelFactory(Class clazz) {
    if (Iterable.class.isAssignableFrom(clazz)) {
      return ITERABLE_FACTORY;
    }
    return super.getModelFactory(clazz);
  }

  /**
   * Looks the class name up in the static models hash. If the model cannot be created, the error
   * is logged and null is returned, so callers must handle null.
   */
  public TemplateHashModel getStaticModel(final String className) {
    try {
      return (TemplateHashModel) getStaticModels().get(className);
    } catch (TemplateModelException tme) {
      if (log.isErrorEnabled()) {
        log.error("Could not create static model for " + className + " class", tme);
      }
      return null;
    }
  }
}
