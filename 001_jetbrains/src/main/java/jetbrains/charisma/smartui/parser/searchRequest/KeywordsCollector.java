/*
 * Collects the offset ranges of the recognized parts of a search request, each tagged with a
 * suggestion type, and hands them out through getFoundKeywords. Field values and sort values are
 * tagged as category values, field names as category names and parse errors as errors. Free text
 * adds nothing. Ranges build up in callback order and are never cleared.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.charisma.smartui.parser.parseTreeNode.FieldNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.bl.Range;

public class KeywordsCollector implements SearchRequestParserListener<Suggestable> {
  /**
   * Created on the first added range, so it stays null until then.
   */
  private List<Range> ranges;

  public KeywordsCollector() {

  }

  public void textFound(final TextNode genTextSearchModifier, final TextNode textNode) {
  }

  public void keywordFound(final FieldNode category, final TextNode commaNode, final KeyWordProviderNodeFactory<Suggestable> keyWordProviderNode) {
    // The range covers only the value node, not the category or comma before it.
    addRange(keyWordProviderNode.getStartPosition(), keyWordProviderNode.getEndPosition(), SuggestionType.CATEGORY_VALUE);
  }

  @Override
  public void sortKeywordFound(final FieldNode categoryNode, final TextNode commaNode, final FieldNode sortCategoryNode) {
    addRange(sortCategoryNode.getStartPosition(), sortCategoryNode.getEndPosition(), SuggestionType.CATEGORY_VALUE);
  }

  public void categoryFound(final FieldNode categoryNode) {
    addRange(categoryNode.getStartPosition(), categoryNode.getEndPosition(), SuggestionType.CATEGORY_NAME);
  }

  @Override
  public void errorFound(final ParseError parseError, int startOffset, int endOffset) {
    if (ranges == null) {
      ranges = ListSequence.fromList(new ArrayList<Range>());
    }
    addRange(startOffset, endOffset, SuggestionType.ERROR);
  }

  public void textFound(String text) {
  }

  public void addRange(int startOffset, int endOffset, SuggestionType type) {
    if (ranges == null) {
      ranges = ListSequence.fromList(new ArrayList<Range>());
    }
    // Each Range is an anonymous object that captures the arguments; getType gives the enum's
    // integer code.
    ListSequence.fromList(ranges).addElement(new Range() {
      @Override
      public int getStart() {
        return startOffset;
      }

      @Override
      public int getEnd() {
        return endOffset;
      }

      @Override
      public int getType() {
        return type.type;
      }
    });

  }

  /**
   * Returns the live list itself, or null when no range was ever added.
   */
  public List<Range> getFoundKeywords() {

    return ranges;
  }
}
