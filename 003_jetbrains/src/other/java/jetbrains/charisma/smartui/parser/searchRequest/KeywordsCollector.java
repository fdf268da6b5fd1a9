/*
 * Parser listener that records where keywords, sort values, category names and parse errors sit in
 * the query, as ranges with a highlight type, for use by findAllKeywords. Free text produces no
 * range. The list is created on the first recorded event, so getFoundKeywords returns null when
 * nothing was found.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.smartui.parser.filterCreator.Suggestable;
import jetbrains.charisma.smartui.parser.parseTreeNode.CategoryNode;
import jetbrains.charisma.smartui.parser.parseTreeNode.KeyWordProviderNodeFactory;
import jetbrains.charisma.smartui.parser.parseTreeNode.TextNode;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.htmlComponent.bl.Range;

public class KeywordsCollector implements SearchRequestParserListener<Suggestable> {
  private List<Range> ranges;

  @Override
  public void textFound(TextNode genTextSearchModifier, TextNode textNode) {
  }

  /**
   * Keyword values and sort values both use CATEGORY_VALUE; the comma node plays no part.
   */
  @Override
  public void keywordFound(CategoryNode category, @SuppressWarnings("unused") TextNode commaNode, KeyWordProviderNodeFactory<Suggestable> keyWordProviderNode) {
    addRange(keyWordProviderNode.getStartPosition(), keyWordProviderNode.getEndPosition(), SuggestionType.CATEGORY_VALUE);
  }

  @Override
  public void sortKeywordFound(CategoryNode categoryNode, TextNode commaNode, CategoryNode sortCategoryNode) {
    addRange(sortCategoryNode.getStartPosition(), sortCategoryNode.getEndPosition(), SuggestionType.CATEGORY_VALUE);
  }

  @Override
  public void categoryFound(CategoryNode categoryNode) {
    addRange(categoryNode.getStartPosition(), categoryNode.getEndPosition(), SuggestionType.CATEGORY_NAME);
  }

  /**
   * A ParseError is itself a Range, so it is stored as it is, keeping its own positions and type.
   */
  @Override
  public void errorFound(ParseError parseError) {
    if (ranges == null) {
      ranges = ListSequence.fromList(new ArrayList<Range>());
    }
    ListSequence.fromList(ranges).addElement(parseError);
  }

  public void textFound(String text) {
  }

  /**
   * Each range is an anonymous Range fixed to the given offsets and to the type's numeric code.
   */
  public void addRange(final int startOffset, final int endOffset, final SuggestionType type) {
    if (ranges == null) {
      ranges = ListSequence.fromList(new ArrayList<Range>());
    }

    ListSequence.fromList(ranges).addElement(new Range() {
      public int getStart() {
        return startOffset;
      }

      public int getEnd() {
        return endOffset;
      }

      public int getType() {
        return type.type;
      }
    });
  }

  public List<Range> getFoundKeywords() {
    return ranges;
  }
}
