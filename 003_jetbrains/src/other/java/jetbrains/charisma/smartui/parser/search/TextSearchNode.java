/*
 * Represents one free-text search term in the parse tree, either bare words or a quoted phrase,
 * optionally negated by a leading minus child. TextParser creates it and sets its flags, or
 * convert builds one from a stored TextSearchFilter. The children are rebuilt into query text,
 * which drives a full-text search over entities. When negated, the matches are subtracted from the
 * input. Free-text terms also supply completion: sort directions right after a sort field that has
 * none, otherwise general suggestions over the words they cover.
 */
package jetbrains.charisma.smartui.parser.search;

import jetbrains.exodus.entitystore.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jetbrains.charisma.smartui.filter.TextSearchFilter;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.exodus.query.TreeKeepingEntityIterable;

public class TextSearchNode extends BranchNode {
  /**
   * Set for quoted input. Phrases are searched and returned as one string and never offer
   * completions.
   */
  private boolean phrase = false;
  private boolean negative = false;

  public void setPharse(boolean phrase) {
    this.phrase = phrase;
  }

  public boolean isPhrase() {
    return phrase;
  }

  public void setNegative(boolean negative) {
    this.negative = negative;
  }

  @Override
  protected void append(StringBuilder builder) {
    append(builder, true);
  }

  private void append(StringBuilder builder, boolean includeMinus) {
    // When negated and the minus is excluded, the loop starts at 1 to skip the minus child. A
    // space is written only where the character ranges of neighbouring leaves leave a gap: leaves
    // at 0–3 and 5–8 get one space, while touching leaves are joined.
    for(int i = (negative && !includeMinus) ? 1 : 0; i < ListSequence.fromList(children).count(); i++) {
      if (i > 0 && ((LeafNode) ListSequence.fromList(children).getElement(i - 1)).getCharEndOffset() < ((LeafNode) ListSequence.fromList(children).getElement(i)).getCharStartOffset()) {
        builder.append(' ');
      }
      ((ParseNode) ListSequence.fromList(children).getElement(i)).append(builder);
    }
  }

  /**
   * Only the minus child is dropped, so a phrase's quote children are still appended.
   */
  public String getQuery() {
    StringBuilder builder = new StringBuilder();
    append(builder, false);
    return builder.toString();
  }

  Iterable<String> getQueryWords() {
    if (negative) {
      return Sequence.fromIterable(Collections.<String>emptyList());
    }
    // Phrases and empty nodes yield the whole query text as a single string.
    if (phrase || ListSequence.fromList(children).isEmpty()) {
      return Sequence.singleton(getQuery());
    }

    // otherwise: we need to eliminate unnecessary whitespaces
    int startWord = ((LeafNode) ListSequence.fromList(children).first()).getStartOffset();
    LeafNode lastNode = (LeafNode) ListSequence.fromList(children).last();
    // endWord is exclusive: one past the last word the final leaf covers.
    int endWord = lastNode.getStartOffset() + lastNode.getLength();
    List<Word> words = lastNode.getWords();

    List<String> queryWords = ListSequence.fromList(new ArrayList<String>());
    // Keeps only TOKEN words in the covered word range. For example, leaves on words 2 and 4 with
    // a space at 3 give the two tokens from 2 and 4.
    for (int currentWord = startWord; currentWord < endWord; currentWord++) {
      if (((Word) ListSequence.fromList(words).getElement(currentWord)).getType() == Word.Type.TOKEN) {
        ListSequence.fromList(queryWords).addElement(((Word) ListSequence.fromList(words).getElement(currentWord)).getWord());
      }
    }
    return queryWords;
  }

  Iterable<Entity> filter(Iterable<Entity> issues) {
    String text = getQuery();
    // A null input means searching across all Issue entities.
    if (issues == null) {
      issues = new TreeKeepingEntityIterable(null, "Issue", new QueryTree.GetAll());
    }

    final Iterable<Entity> matchingIssues = TextIndexOperations.search(issues, text);
    // The search text never contains the minus. A negative term returns the input issues with the
    // matches excluded.
    return this.negative ? QueryOperations.exclude(issues, matchingIssues) : matchingIssues;
  }

  @Override
  protected Iterable<SuggestItem> suggest(int position, Context context, int maxResults, KeyWordBundle keyWordBundle) {
    if (phrase || ListSequence.fromList(children).isEmpty()) {
      return Sequence.fromIterable(Collections.<SuggestItem>emptyList());
    }
    LeafNode firstNode = (LeafNode) ListSequence.fromList(children).first();
    // While the caret is within the first word, a preceding sort whose last field has no direction
    // gets direction completions first. If none are offered, general completion follows.
    if (position <= firstNode.getCharEndOffset()) {
      RequestTermNode parent = (RequestTermNode) getParent();
      int prevIndex = ListSequence.fromList(parent.children).indexOf(this) - 1;
      if (prevIndex >= 0 && ListSequence.fromList(parent.children).getElement(prevIndex) instanceof SortNode) {
        SortNode sortNode = (SortNode) ListSequence.fromList(parent.children).getElement(prevIndex);
        if (ListSequence.fromList(sortNode.children).last() instanceof SortFieldNode) {
          SortFieldNode sortFieldNode = (SortFieldNode) ListSequence.fromList(sortNode.children).last();
          if (sortFieldNode.getDirection() == null) {
            Iterable<SuggestItem> suggestItems = SuggestItemProvider.completeSortDirection(position, maxResults, firstNode);
            if (Sequence.fromIterable(suggestItems).isNotEmpty()) {
              return suggestItems;
            }
          }
        }
      }
    }

    LeafNode lastNode = (LeafNode) ListSequence.fromList(children).last();
    return SuggestItemProvider.completeAny(position, context, maxResults, keyWordBundle, firstNode, lastNode);
  }

  @Override
  protected boolean isClosed() {
    // A phrase ended by end of input has an EofNode as its last child, so it does not count as
    // closed.
    return phrase && PunctuationNode.is((ParseNode) ListSequence.fromList(children).last(), "\"");
  }

  @Override
  protected String toStringAppendName() {
    return phrase ? "phrase" : "text";
  }

  @Override
  protected void toStringAppendAttributes(StringBuilder builder) {
    if (negative) {
      builder.append(" neg=\"").append(true).append('\"');
    }
  }

  /**
   * Wraps the filter's stored query text in a single synthetic child. The phrase and negative
   * flags stay false.
   */
  public static TextSearchNode convert(TextSearchFilter textSearchFilter) {
    TextSearchNode textSearchNode = new TextSearchNode();
    SyntheticNode syntheticNode = new SyntheticNode();
    syntheticNode.setText(textSearchFilter.getQuery());
    textSearchNode.addChild(syntheticNode);
    return textSearchNode;
  }
}
