package jetbrains.youtrack.notifications.controller;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Converts FreemarkerTemplateRenderer instances to strings and back by name. Parsing searches the
 * renderers held by the "notificationRenderers" bean.
 */
public class Jetbrains_youtrack_notifications_controller_FreemarkerTemplateRendererConverter extends FixedClassConverter {
    public Jetbrains_youtrack_notifications_controller_FreemarkerTemplateRendererConverter() {
        super(FreemarkerTemplateRenderer.class);
    }

    @Override
    public String toString(Object o) {
        return doToString((FreemarkerTemplateRenderer) o);
    }

    private String doToString(FreemarkerTemplateRenderer o) {
        return o.getName();
    }

    @Override
    public Object fromString(String typeName, String s) {
        // An empty string is treated like null, so both return null without a lookup.
        if ("".equals(s)) {
            s = null;
        }
        if (s == null) {
            return null;
        }

        final String name = s;
        // Returns the first renderer in list order whose name equals the string exactly.
        return ListSequence.fromList(((FreemarkerTemplateRendererList) ServiceLocator.getBean("notificationRenderers")).getValues()).findFirst(new IWhereFilter<FreemarkerTemplateRenderer>() {
            public boolean accept(FreemarkerTemplateRenderer it) {
                return it.getName().equals(name);
            }
        });
    }
}
