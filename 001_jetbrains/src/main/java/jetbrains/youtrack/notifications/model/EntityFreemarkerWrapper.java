/*
 * Turns entity data into FreeMarker models. Strings become plain scalars, and entity wrappers and
 * raw entities become EntityTemplateModel instances. Iterable wrappers and other iterables become
 * EntityIterableModel instances, and anything else falls back to the default wrapping. Raw
 * entities and plain iterables first go through a value resolver built once in the constructor.
 */
package jetbrains.youtrack.notifications.model;

import freemarker.template.DefaultObjectWrapper;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.youtrack.workflow.model.EventContext;
import jetbrains.youtrack.workflow.wrappers.EntityWrapper;
import jetbrains.youtrack.workflow.wrappers.ImmutableIterableWrapper;
import jetbrains.youtrack.workflow.wrappers.ValueResolveUtil;
import jetbrains.youtrack.workflow.wrappers.ValueResolver;

/**
 * Ths implemnetation of DefaultObjectWrapper for freemarker support of EntityAccessor to access properties of the entity
 * and its associatinated fields
 */
public class EntityFreemarkerWrapper extends DefaultObjectWrapper {

    private ValueResolver resolver;

    public EntityFreemarkerWrapper(ValueResolveUtil valueResolveUtil){
        // Null values are wrapped as a NullModel, not by the default null handling.
        setNullModel(new NullModel());

        // The resolver gets an EventContext built with no arguments, and every later wrap call
        // shares it.
        resolver = valueResolveUtil.getValueResolver(new EventContext());
    }

    @Override
    public TemplateModel wrap(Object object) throws TemplateModelException {
        // The checks run in order, so an ImmutableIterableWrapper is matched before the general
        // Iterable case.
        if(object instanceof String) {
            return new SimpleScalar((String) object);
        }else if(object instanceof EntityWrapper){
            return new EntityTemplateModel((EntityWrapper) object, this);
        }else if(object instanceof Entity){
            return new EntityTemplateModel((EntityWrapper)resolver.wrap(object), this);
        }else if(object instanceof ImmutableIterableWrapper){
            return new EntityIterableModel((ImmutableIterableWrapper)object, this);
        }else if(object instanceof Iterable) {
            return new EntityIterableModel((ImmutableIterableWrapper) resolver.wrap(object), this);
        }

        return super.wrap(object);
    }

}
