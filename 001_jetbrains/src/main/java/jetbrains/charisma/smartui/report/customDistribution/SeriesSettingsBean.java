/*
 * Turns a series settings entity into an XML "settings" element with a name, a color and a bar
 * value. The color and bar values are stored as ints. The no-argument constructor leaves the name
 * null and both ints at zero for JAXB.
 */
package jetbrains.charisma.smartui.report.customDistribution;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(
  name = "settings"
)
@XmlType(
  name = "SeriesSettingsBean"
)
public class SeriesSettingsBean {
  @XmlElement(
    name = "name"
  )
  private String name;
  @XmlElement(
    name = "color"
  )
  private int color;
  @XmlElement(
    name = "bar"
  )
  private int bar;

  public SeriesSettingsBean() {
  }

  public SeriesSettingsBean(Entity settings) {
    name = evalName(settings);
    color = evalColor(settings);
    bar = evalBar(settings);
  }

  public String getName() {
    return name;
  }

  public int getColor() {
    return color;
  }

  public int getBar() {
    return bar;
  }

  private String evalName(final Entity settings) {
    return (String) PrimitiveAssociationSemantics.get(settings, "name", String.class, null);
  }

  private int evalColor(final Entity settings) {
    // The Integer read here is unboxed to int, so the "color" property must hold a value; a null
    // would raise NullPointerException.
    return (Integer) PrimitiveAssociationSemantics.get(settings, "color", Integer.class, null);
  }

  private int evalBar(final Entity settings) {
    // Same unboxing rule as for color: the "bar" property must be set, or a NullPointerException
    // is raised.
    return (Integer) PrimitiveAssociationSemantics.get(settings, "bar", Integer.class, null);
  }
}
