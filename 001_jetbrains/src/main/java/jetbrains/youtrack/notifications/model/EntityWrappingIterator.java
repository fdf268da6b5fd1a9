package jetbrains.youtrack.notifications.model;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.WrappingTemplateModel;

import java.util.Iterator;

/**
 * Template model to iterate over the iterable of values and wrap the items with TemplateModel using EntityFreemarkerWrapper
 */
public class EntityWrappingIterator extends WrappingTemplateModel implements TemplateModelIterator {

    private Iterator iterator;

    /**
     * Items are wrapped lazily, one per next(), through the given wrapper, so entity items become
     * EntityTemplateModel.
     */
    public EntityWrappingIterator(EntityFreemarkerWrapper wrapper, Iterator iterator){
        this.iterator = iterator;
        setObjectWrapper(wrapper);
    }

    public boolean hasNext() throws TemplateModelException {
        return iterator.hasNext();
    }

    public TemplateModel next() throws TemplateModelException {
        // Exhaustion behaves as the underlying iterator does; no extra check is made here.
        return wrap(iterator.next());
    }
}
