/*
 * JAXB element "range" holding the start, end, type and style of a Range, copied once at
 * construction. Style is filled only for ranges that are also ICell instances.
 */
package jetbrains.charisma.restInternal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.mps.webr.htmlComponent.bl.Range;

@XmlRootElement(name = "range")
@XmlType(name = "JaxbRange")
public class JaxbRange {
  @XmlElement(name = "start")
  private int start;
  @XmlElement(name = "end")
  private int end;
  @XmlElement(name = "type")
  private int type;
  @XmlElement(name = "style")
  private String style;

  public JaxbRange() {
  }

  public JaxbRange(Range range) {
    start = evalStart(range);
    end = evalEnd(range);
    type = evalType(range);
    style = evalStyle(range);
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public int getType() {
    return type;
  }

  public String getStyle() {
    return style;
  }

  private int evalStart(Range range) {
    return range.getStart();
  }

  private int evalEnd(Range range) {
    return range.getEnd();
  }

  private int evalType(Range range) {
    return range.getType();
  }

  private String evalStyle(Range range) {
    // Ranges that are not ICell get an empty string instead of null, so the style field is never
    // null for a range built from a Range.
    return range instanceof ICell ? ((ICell) range).getUnderlineStyle() : "";
  }
}
