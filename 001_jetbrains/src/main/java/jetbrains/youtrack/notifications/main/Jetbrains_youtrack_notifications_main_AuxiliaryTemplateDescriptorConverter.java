/*
 * Converts an AuxiliaryTemplateDescriptor to its file name and back. Going back, it looks the name
 * up among the values of the "auxiliaryTemplateDescriptors" service bean.
 */
package jetbrains.youtrack.notifications.main;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.runtime.converter.FixedClassConverter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.notifications.controller.AuxiliaryTemplateDescriptorList;

public class Jetbrains_youtrack_notifications_main_AuxiliaryTemplateDescriptorConverter extends FixedClassConverter {
  public Jetbrains_youtrack_notifications_main_AuxiliaryTemplateDescriptorConverter() {
    super(AuxiliaryTemplateDescriptor.class);
  }

  /**
   * The cast assumes callers pass only AuxiliaryTemplateDescriptor instances, the class given to
   * the superclass constructor.
   */
  public String toString(Object element) {
    return doToString((AuxiliaryTemplateDescriptor) element);
  }

  private String doToString(AuxiliaryTemplateDescriptor v) {
    return v.getFileName();
  }

  public Object fromString(String typeName, String string) {
    // An empty string is folded into null, so "" and null both yield null without touching the
    // bean.
    if ("".equals(string)) {
      string = null;
    }
    if (string == null) {
      return null;
    }
    final String fileName = string;

    // The first descriptor whose file name equals the string exactly (case-sensitive) is returned,
    // so the file name acts as the lookup key.
    return ListSequence.fromList(((AuxiliaryTemplateDescriptorList) ServiceLocator.getBean("auxiliaryTemplateDescriptors")).getValues()).findFirst(new IWhereFilter<AuxiliaryTemplateDescriptor>() {
      public boolean accept(AuxiliaryTemplateDescriptor it) {
        return it.getFileName().equals(fileName);
      }
    });
  }
}
