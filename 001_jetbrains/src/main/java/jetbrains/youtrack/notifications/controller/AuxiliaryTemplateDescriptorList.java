/*
 * Holds a settable list of auxiliary template descriptors, for configuration code to fill in.
 */
package jetbrains.youtrack.notifications.controller;

import java.util.List;

import jetbrains.youtrack.notifications.main.AuxiliaryTemplateDescriptor;

public class AuxiliaryTemplateDescriptorList {
  /**
   * Null until setValues is called.
   */
  private List<AuxiliaryTemplateDescriptor> myValues;

  public AuxiliaryTemplateDescriptorList() {
    super();
  }

  public List<AuxiliaryTemplateDescriptor> getValues() {
    return myValues;
  }

  public void setValues(List<AuxiliaryTemplateDescriptor> value) {
    this.myValues = value;
  }
}
