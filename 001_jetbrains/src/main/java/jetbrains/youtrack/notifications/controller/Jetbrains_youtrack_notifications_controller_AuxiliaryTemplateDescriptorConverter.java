package jetbrains.youtrack.notifications.controller;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.main.AuxiliaryTemplateDescriptor;

/**
 * Converts auxiliary template descriptors to strings and back. The string form is the descriptor's
 * file name. Parsing looks the name up among the descriptors held by the
 * "auxiliaryTemplateDescriptors" bean.
 */
public class Jetbrains_youtrack_notifications_controller_AuxiliaryTemplateDescriptorConverter extends FixedClassConverter {
    public Jetbrains_youtrack_notifications_controller_AuxiliaryTemplateDescriptorConverter() {
        super(AuxiliaryTemplateDescriptor.class);
    }

    @Override
    public String toString(Object o) {
        return doToString((AuxiliaryTemplateDescriptor) o);
    }

    private String doToString(AuxiliaryTemplateDescriptor o) {
        return o.getFileName();
    }

    @Override
    public Object fromString(String typeName, String s) {
        // An empty string is treated like null, so both return null without touching the bean.
        if ("".equals(s)) {
            s = null;
        }
        if (s == null) {
            return null;
        }

        final String fileName = s;
        // Returns the first descriptor in list order whose file name equals the string exactly,
        // case included.
        return ListSequence.fromList(((AuxiliaryTemplateDescriptorList) ServiceLocator.getBean("auxiliaryTemplateDescriptors")).getValues()).findFirst(new IWhereFilter<AuxiliaryTemplateDescriptor>() {
            public boolean accept(AuxiliaryTemplateDescriptor it) {
                return it.getFileName().equals(fileName);
            }
        });
    }
}
