package jetbrains.youtrack.notifications.model;

import freemarker.template.AdapterTemplateModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import jetbrains.youtrack.workflow.wrappers.EntityWrapper;

/**
 * TemplateModel for safeley access of instances of entities' classes
 */
public class EntityTemplateModel implements TemplateHashModel, TemplateScalarModel, AdapterTemplateModel, SafelyAccessible {

    private EntityWrapper entityAccessor;

    private EntityFreemarkerWrapper wrapper;

    public EntityTemplateModel(EntityWrapper accessor, EntityFreemarkerWrapper wrapper) {
        this.entityAccessor = accessor;
        this.wrapper = wrapper;
    }

    /**
     * Lookup order is property first, then method. A key that matches neither yields the wrapper's
     * null model instead of an error.
     */
    public TemplateModel get(String key) throws TemplateModelException {

        try {
            // lets look at the possilbe property there first
            if (entityAccessor.hasProperty(key)) {

                Object value = entityAccessor.get(key);
                //no need for unwrapper
                return wrapper.wrap(value);
            } else if (entityAccessor.hasMethod(key)) {
                // The method is not invoked here; the returned model calls it only when the
                // template applies arguments.
                return new EntityMethodModel(key, entityAccessor, wrapper);
            } else {
                //entity has no such property/method
                return wrapper.wrap(null);
            }
        } catch(TemplateModelException tme){
            throw tme;
        } catch(RuntimeException re){
            throw new TemplateModelException("Getting property "+key+" threw an exception", re);
        }
    }


    /**
     * Empty only when the model was built with a null accessor.
     */
    public boolean isEmpty() throws TemplateModelException {
        return this.entityAccessor == null;
    }

    /**
     * Return the string representation returned by the toString() method
     * @return toString result
     * @throws TemplateModelException
     */
    public String getAsString() throws TemplateModelException {
        return entityAccessor.toString();
    }

    /**
     * The inner object can be accessed directly to make some equals testing
     * @param hint
     * @return
     */
    public Object getAdaptedObject(Class hint) {
        // The hint is ignored; this always returns the raw Entity, so templates can compare
        // entities directly.
        return entityAccessor.getEntity();
    }

    public Object getAccessor(){
        return entityAccessor;
    }

}
