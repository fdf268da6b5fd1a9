/*
 * Turns the parser's StyleRange objects for a query into JAXB beans for highlighting. The query
 * becomes an attribute, and each range becomes a range element with start, length, style class and
 * title. StyledRange is a bean with public fields, filled once from a StyleRange and never
 * updated.
 */
package jetbrains.charisma.restInternal;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;

/**
 * The styled parts of a search query, for highlighting it.
 */
@XmlRootElement(name = "underline")
@XmlType(name = "JaxbStyledUnderline")
public class JaxbStyledUnderline {
  @XmlAttribute(name = "query")
  private String query;
  @XmlElement(name = "range")
  private List<JaxbStyledUnderline.StyledRange> ranges;

  public JaxbStyledUnderline() {
  }

  public JaxbStyledUnderline(String query, Iterable<StyleRange> ranges) {
    this.query = query;
    // One StyledRange per StyleRange, in input order; an empty Iterable gives an empty list, not
    // null.
    this.ranges = ListSequence.fromListWithValues(new ArrayList<JaxbStyledUnderline.StyledRange>(), Sequence.fromIterable(ranges).select(new ISelector<StyleRange, JaxbStyledUnderline.StyledRange>() {
      public JaxbStyledUnderline.StyledRange select(StyleRange it) {
        return new JaxbStyledUnderline.StyledRange(it);
      }
    }));
  }

  public String getQuery() {
    return query;
  }

  public List<JaxbStyledUnderline.StyledRange> getRanges() {
    return ranges;
  }

  @XmlType(name = "JaxbStyledRange")
  public static class StyledRange {
    @XmlElement(name = "start")
    public int start;
    @XmlElement(name = "length")
    public int length;
    @XmlElement(name = "style")
    public String style;
    @XmlElement(name = "title")
    public String title;

    public StyledRange() {
    }

    /**
     * The four values are read once here; a null title or style leaves that element out of the
     * output.
     */
    public StyledRange(StyleRange range) {
      start = range.getStartOffset();
      length = range.getLength();
      style = range.getStyleClass();
      title = range.getTitle();
    }
  }
}
