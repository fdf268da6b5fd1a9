/*
 * Converts completion suggestions into JAXB beans. The query and the caret are written as
 * attributes, and every SuggestItem becomes an item element whose public fields copy that item's
 * values. The outer object records where the suggestions were asked for. Each Item holds the range
 * of the query its option replaces, the range it matched, and its own caret value.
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
import jetbrains.mps.parser.runtime.base.SuggestItem;

/**
 * Completion options for a query or command at a caret position.
 */
@XmlRootElement(name = "suggest")
@XmlType(name = "JaxbSuggest")
public class JaxbSuggest {
  @XmlAttribute(name = "query")
  private String query;
  /**
   * Position in query at which suggestions were requested, e.g. 3 for a caret after the first
   * three characters.
   */
  @XmlAttribute(name = "caret")
  private int caret;
  @XmlElement(name = "item")
  private List<JaxbSuggest.Item> items;

  public JaxbSuggest() {
  }

  public JaxbSuggest(String query, int caret, Iterable<SuggestItem> items) {
    this.query = query;
    this.caret = caret;
    // One Item per SuggestItem, in the order given; an empty Iterable yields an empty items list
    // rather than null.
    this.items = ListSequence.fromListWithValues(new ArrayList<JaxbSuggest.Item>(), Sequence.fromIterable(items).select(new ISelector<SuggestItem, JaxbSuggest.Item>() {
      public JaxbSuggest.Item select(SuggestItem it) {
        return new JaxbSuggest.Item(it);
      }
    }));
  }

  public String getQuery() {
    return query;
  }

  public int getCaret() {
    return caret;
  }

  public List<JaxbSuggest.Item> getItems() {
    return items;
  }

  /**
   * One option with the text it replaces (completion) and the text it matched (matching).
   */
  @XmlType(name = "JaxbSuggestItem")
  public static class Item {
    @XmlElement(name = "option")
    public String option;
    @XmlElement(name = "description")
    public String description;
    /**
     * Marks whether description holds HTML rather than plain text, so the two can be told apart on
     * output.
     */
    @XmlElement(name = "htmlDescription")
    public boolean htmlDescription;
    @XmlElement(name = "complete")
    public boolean complete;
    /**
     * The suggestion type number is passed through as received; nothing here interprets it.
     */
    @XmlElement(name = "type")
    public int type;
    /**
     * completionStart/completionEnd bound the text the option replaces, and
     * matchingStart/matchingEnd bound the text it matched; the two ranges are written separately
     * and may differ.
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
     * prefix and suffix are written as elements separate from option, so option stays the bare
     * completion text.
     */
    @XmlElement(name = "prefix")
    public String prefix;
    @XmlElement(name = "suffix")
    public String suffix;
    /**
     * The item's own caret value, separate from the outer caret attribute of the suggest element.
     */
    @XmlElement(name = "caret")
    public int caret;

    public Item() {
    }

    /**
     * Every value is copied at construction, so later changes to the SuggestItem do not reach this
     * bean.
     */
    public Item(SuggestItem item) {
      option = item.getOption();
      description = item.getDescription();
      htmlDescription = item.isHtmlDescription();
      complete = item.isComplete();
      type = item.getSuggestionType();
      completionStart = item.getCompletionStart();
      completionEnd = item.getCompletionEnd();
      matchingStart = item.getMatchingStart();
      matchingEnd = item.getMatchingEnd();
      prefix = item.getPrefix();
      suffix = item.getSuffix();
      caret = item.getCaretPosition();
    }
  }
}
