/*
 * JAXB base for the serialized time range of a report; XmlSeeAlso registers FixedTimeRangeBean
 * with the binding context, and getNew turns a bean back into a range entity.
 */
package jetbrains.charisma.smartui.report;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import jetbrains.exodus.entitystore.Entity;

/**
 * The serialized time range of a report.
 */
@XmlType(name = "AbstractTimeRangeBean")
@XmlSeeAlso(value = {FixedTimeRangeBean.class})
public abstract class AbstractTimeRangeBean {
  public AbstractTimeRangeBean() {
  }

  /**
   * The range entity for this bean; the old range of the report is reused when it is of the same
   * kind.
   */
  public abstract Entity getNew(Entity oldRange);
}
