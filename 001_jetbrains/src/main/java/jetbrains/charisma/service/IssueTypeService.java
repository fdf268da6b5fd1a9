/*
 * Sets and looks up an issue's type through the issueType supplied field bean. The named setters
 * pass create as true.
 */
package jetbrains.charisma.service;

import jetbrains.charisma.customfields.predefined.IssueTypeSuppliedField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class IssueTypeService {

  public static void setType(Entity issue, String typeName, boolean create) {
    ((IssueTypeSuppliedField) ServiceLocator.getBean("issueType")).setValue(issue, typeName, create);
  }

  public static void setException(Entity issue) {
    setType(issue, "Exception", true);
  }

  public static void setBug(Entity issue) {
    setType(issue, "Bug", true);
  }

  /**
   * Looks up the field with create set to false, unlike the named setters.
   */
  public static Entity getTypeField(Entity issue) {
    return ((IssueTypeSuppliedField) ServiceLocator.getBean("issueType")).getProjectField(issue, false);
  }

}
