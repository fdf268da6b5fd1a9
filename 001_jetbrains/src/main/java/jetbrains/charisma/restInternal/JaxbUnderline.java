/*
 * Serializes a command query with its parsed ranges as an underline element: the query is an
 * attribute and each Range becomes a range element through JaxbRange. It shares its root element
 * name with JaxbStyledUnderline but carries the unstyled web Range type.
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
import jetbrains.mps.webr.htmlComponent.bl.Range;

/**
 * The parsed parts of a command, for underlining it.
 */
@XmlRootElement(name = "underline")
@XmlType(name = "JaxbUnderline")
public class JaxbUnderline {
  @XmlAttribute(name = "query")
  private String query;
  @XmlElement(name = "range")
  private List<JaxbRange> ranges;

  public JaxbUnderline() {
  }

  public JaxbUnderline(String query, Iterable<Range> ranges) {
    this.query = query;
    // One JaxbRange per Range, in input order; no ranges gives an empty list, so the element holds
    // only the query.
    this.ranges = ListSequence.fromListWithValues(new ArrayList<JaxbRange>(), Sequence.fromIterable(ranges).select(new ISelector<Range, JaxbRange>() {
      public JaxbRange select(Range it) {
        return new JaxbRange(it);
      }
    }));
  }

  public String getQuery() {
    return query;
  }

  public List<JaxbRange> getRanges() {
    return ranges;
  }
}
