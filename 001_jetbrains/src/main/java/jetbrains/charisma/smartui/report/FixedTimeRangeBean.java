/*
 * JAXB form of a fixed time range: from and to are written as XML attributes, and getNew turns the
 * bean back into a FixedTimeRange entity.
 */
package jetbrains.charisma.smartui.report;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "fixedTimeRange")
@XmlType(name = "FixedTimeRangeBean")
public class FixedTimeRangeBean extends AbstractTimeRangeBean {
  @XmlAttribute(name = "from")
  private Long from;
  @XmlAttribute(name = "to")
  private Long to;

  public FixedTimeRangeBean() {
  }

  public FixedTimeRangeBean(Long from, Long to) {
    this.from = from;
    this.to = to;
  }

  public Long getFrom() {
    return from;
  }

  public Long getTo() {
    return to;
  }

  public Entity getNew(Entity oldRange) {
    // An old FixedTimeRange is updated in place and returned; any other kind is left alone and a
    // new FixedTimeRange with the same from and to is built.
    if (DnqUtils._instanceOf(oldRange, "FixedTimeRange")) {
      PrimitiveAssociationSemantics.set(oldRange, "from", from, Long.class);
      PrimitiveAssociationSemantics.set(oldRange, "to", to, Long.class);
      return oldRange;
    }
    return FixedTimeRangeImpl.constructor(from, to);
  }
}
