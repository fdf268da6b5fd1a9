/*
 * Converts parser completion results into an XML body. Suggestions and recent entries become Item
 * objects, and style ranges become Range objects, each list in its own wrapper element. The
 * constructor maps all three iterables into new lists and keeps their order. The no-argument
 * constructors exist for XML binding.
 */
package jetbrains.charisma.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * Completion for a search query or command: the options, the recently used ones, and the styled
 * ranges of the text.
 */
@XmlRootElement(
  name = "IntelliSense"
)
@XmlType(
  name = "IntelliSense"
)
public class IntelliSense {
  /**
   * Serialized as a suggest element with one item child per entry; recent uses the same Item shape
   * under its own wrapper.
   */
  @XmlElementWrapper(
    name = "suggest"
  )
  @XmlElement(
    name = "item"
  )
  private List<IntelliSense.Item> suggest;
  @XmlElementWrapper(
    name = "recent"
  )
  @XmlElement(
    name = "item"
  )
  private List<IntelliSense.Item> recent;
  @XmlElementWrapper(
    name = "highlight"
  )
  @XmlElement(
    name = "range"
  )
  private List<IntelliSense.Range> highlight;

  public IntelliSense() {
  }

  public IntelliSense(Iterable<SuggestItem> items, Iterable<SuggestItem> recent, Iterable<StyleRange> ranges) {
    this.suggest = toItems(items);
    this.recent = toItems(recent);
    this.highlight = ListSequence.fromListWithValues(new ArrayList<IntelliSense.Range>(), Sequence.fromIterable(ranges).select(new ISelector<StyleRange, IntelliSense.Range>() {
      public IntelliSense.Range select(StyleRange it) {
        return new IntelliSense.Range(it);
      }
    }));
  }

  /**
   * Shared by suggest and recent, so both lists carry the same item fields.
   */
  private static List<IntelliSense.Item> toItems(Iterable<SuggestItem> items) {
    return ListSequence.fromListWithValues(new ArrayList<IntelliSense.Item>(), Sequence.fromIterable(items).select(new ISelector<SuggestItem, IntelliSense.Item>() {
      public IntelliSense.Item select(SuggestItem it) {
        return new IntelliSense.Item(it);
      }
    }));
  }

  @XmlType(
    name = "IntelliSenseItem"
  )
  public static class Item {
    @XmlElement(name = "option")
    public String option;
    @XmlElement(name = "description")
    public String description;
    @XmlElement(name = "prefix")
    public String prefix;
    @XmlElement(name = "suffix")
    public String suffix;
    /**
     * These start and end values are copied as given from SuggestItem; nothing here checks that a
     * start does not exceed its end.
     */
    @XmlElement(name = "completionStart")
    public int completionStart;
    @XmlElement(name = "completionEnd")
    public int completionEnd;
    @XmlElement(name = "matchingStart")
    public int matchingStart;
    @XmlElement(name = "matchingEnd")
    public int matchingEnd;
    /**
     * Filled from getCaretPosition, so the XML name differs from the accessor it comes from.
     */
    @XmlElement(name = "caret")
    public int caret;

    public Item() {
    }

    public Item(SuggestItem item) {
      option = item.getOption();
      description = item.getDescription();
      prefix = item.getPrefix();
      suffix = item.getSuffix();
      completionStart = item.getCompletionStart();
      completionEnd = item.getCompletionEnd();
      matchingStart = item.getMatchingStart();
      matchingEnd = item.getMatchingEnd();
      caret = item.getCaretPosition();
    }
  }

  @XmlType(
    name = "IntelliSenseRange"
  )
  public static class Range {
    /**
     * A range keeps start and length rather than an end; with start 4 and length 3, the end offset
     * is 7.
     */
    @XmlElement(name = "start")
    public int start;
    @XmlElement(name = "length")
    public int length;
    @XmlElement(name = "style")
    public String style;
    @XmlElement(name = "title")
    public String title;

    public Range() {
    }

    public Range(StyleRange range) {
      start = range.getStartOffset();
      length = range.getLength();
      style = range.getStyleClass();
      title = range.getTitle();
    }
  }
}
