/*
 * Converts a parser StyleRange into a <range> XML element with styleClass, start and end children,
 * turning the offset-and-length form into start and end offsets.
 */
package jetbrains.charisma.rest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.parser.runtime.base.StyleRange;

@XmlRootElement(name = "range")
@XmlType(name = "HighlightRange")
public class HighlightRange {
  @XmlElement(name = "styleClass")
  private String styleClass;
  @XmlElement(name = "start")
  private int start;
  @XmlElement(name = "end")
  private int end;


  public HighlightRange() {
  }

  public HighlightRange(final StyleRange range) {
    styleClass = evalStyleClass(range);
    start = evalStart(range);
    end = evalEnd(range);
  }

  public String getStyleClass() {
    return styleClass;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  private String evalStyleClass(final StyleRange range) {
    return range.getStyleClass();
  }

  private int evalStart(final StyleRange range) {
    return range.getStartOffset();
  }

  private int evalEnd(final StyleRange range) {
    // Derived as start plus length: a range at offset 4 with length 3 gives end 7, and a
    // zero-length range gives an end equal to its start.
    return range.getStartOffset() + range.getLength();
  }
}
