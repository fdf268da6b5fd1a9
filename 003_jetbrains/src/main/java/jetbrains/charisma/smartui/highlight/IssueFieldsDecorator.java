/*
 * Produces HTML snippets of an issue's summary and description in which the current text-search
 * terms are highlighted. getSummary, getDescription and getHightlighed escape the text. parse then
 * asks the textIndexManager bean for match offsets and splits the text into Token objects, and
 * toString renders those tokens in order. Text longer than the length budget is cut down to the
 * matches, with some context around each match and ellipses for the gaps, and the context is
 * widened when the budget allows. insertHyphenAndEscape stands apart from this path: it escapes
 * tokenized text and puts zero-width spans between adjacent non-space words.
 */
package jetbrains.charisma.smartui.highlight;

import jetbrains.exodus.entitystore.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.exodus.textindex.TextIndexManager;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorRemoveMarkup;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class IssueFieldsDecorator {

  private IssueFieldsDecorator() {
  }

  public static String insertHyphenAndEscape(String s) {
    List<Word> words = Tokenizer.toWords(s, false, false);
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < ListSequence.fromList(words).count(); i++) {
      boolean prepend = false;
      // A span goes in only between two neighbouring non-space words, and a punctuation word gets
      // one only when a non-space word follows it. For the words foo, '.', bar, where only '.' is
      // punctuation, this yields foo, span, '.', span, bar, while a trailing '.' gets no span.
      if (i > 0 && ListSequence.fromList(words).getElement(i - 1).getType() != Word.Type.SPACE && ListSequence.fromList(words).getElement(i).getType() != Word.Type.SPACE) {
        prepend = ListSequence.fromList(words).getElement(i).getType() != Word.Type.PUNCTUATION || i + 1 < ListSequence.fromList(words).count() && ListSequence.fromList(words).getElement(i + 1).getType() != Word.Type.SPACE;
      }
      if (prepend) {
        builder.append("<span style='width:0'> </span>");
      }
      // Each word is escaped on its own; the span markup above is appended unescaped.
      builder.append(BaseHtmlStringUtil.html(ListSequence.fromList(words).getElement(i).getWord()));
    }
    return builder.toString();
  }

  public static String getSummary(Entity issue, FilterData filterData) {
    // The terms of the text search (no field given), joined into the highlight title.
    String[] matches = (String[]) Sequence.fromIterable(filterData.getFilter().getTextSearch(null)).toGenericArray(String.class);
    final int length = 200;
    final int space = 15;
    return toString(parse(BaseHtmlStringUtil.html((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)), matches, space, length), matches);
  }

  /**
   * Splits longText into plain, highlighted and ellipsis tokens of about length characters,
   * keeping space characters of context beside each match. Each offset is read as {start, end},
   * and offsets must be ascending and non-overlapping.
   */
  private static List<Token> parse(String longText, String[] matches, final int space, final int length) {
    // Short text is not trimmed: every match is highlighted and all text between matches is kept.
    if (longText.length() <= length) {
      return parse(longText, matches);
    }
    TextIndexManager textIndexManager = (TextIndexManager) ServiceLocator.getBean("textIndexManager");
    // Offsets index longText, which callers have already HTML-escaped, and they are used directly
    // with substring below.
    List<int[]> offsets = textIndexManager.getOffsets(longText, StringUtils.join(matches, " "));
    // First pass: estimates the output length if each gap kept only space characters of context,
    // and counts the context stretches that come from gaps too long to keep whole.
    int interestingTextLength = 0;
    int numberOfLongSpaces = 0;
    int textLength = longText.length();
    int cur = 0;
    for (int[] offset : ListSequence.fromList(offsets)) {
      int s = offset[0];
      int e = offset[1];
      interestingTextLength += e - s;
      int sides = 0;
      if (cur == 0) {
        sides += 1;  // only right side 
      } else {
        sides += 2;  // sides to the left and right of this fragment 
      }
      // The extra 3 leaves room for the ellipsis; a gap is long when it is wider than its contexts
      // plus that room.
      int ellipsSpace = space * sides + 3;
      int actualSpace = s - cur;
      interestingTextLength += Math.min(ellipsSpace, actualSpace);
      numberOfLongSpaces += (ellipsSpace < actualSpace ? sides : 0);
      cur = e;
    }
    int ellipsSpace = space + 3;
    int actualSpace = textLength - cur;
    interestingTextLength += Math.min(ellipsSpace, actualSpace);
    numberOfLongSpaces += (ellipsSpace < actualSpace ? 1 : 0);
    int realSpace = space;
    // Example with space 15, length 200, a 1000-character text and one match at [100, 110]. The
    // leading gap adds 10 + 18, the tail adds 18, and both are long, so the estimate is 46 and
    // realSpace = 15 + (200 - 46) / 2 = 92. The second pass then emits an ellipsis, text 8..100,
    // the match, text 110..202 and an ellipsis.
    if (interestingTextLength < length && numberOfLongSpaces > 0) {
      // If the length is less than maximum, then we have long spaces reduced to ellipsis 
      // and potentially some real words (the less interesting ones we could decrease the space). 
      // Attempt to increase the space by equal amount to utilize the whole maximum length. 
      realSpace += (length - interestingTextLength) / numberOfLongSpaces;
    }
    List<Token> tokens = ListSequence.fromList(new ArrayList<Token>());
    cur = 0;
    for (int[] offset : ListSequence.fromList(offsets)) {
      // Matches are dropped once the source position plus context reaches length; the text after
      // the last kept match is then handled as the tail.
      if (cur + realSpace >= length) {
        break;
      }
      final int w = offset[0];
      int s = offset[0];
      int e = offset[1];
      int sides = 0;
      if (cur == 0) {
        sides += 1;  // only right side 
      } else {
        sides += 2;  // sides to the left and right of this fragment 
      }
      ellipsSpace = realSpace * sides + 3;
      actualSpace = s - cur;
      // A long gap becomes the context after the previous match, then an ellipsis, then the
      // context before this match, so at the start of the text the snippet opens with an ellipsis.
      // A short gap is kept whole.
      if (ellipsSpace < actualSpace) {
        if (cur > 0) {
          ListSequence.fromList(tokens).addElement(Token.plain(longText.substring(cur, cur + realSpace)));
        }
        ListSequence.fromList(tokens).addElement(Token.ellipsis());
        ListSequence.fromList(tokens).addElement(Token.plain(longText.substring(s - realSpace, s)));
      } else {
        ListSequence.fromList(tokens).addElement(Token.plain(longText.substring(cur, s)));
      }
      ListSequence.fromList(tokens).addElement(Token.highlight(longText.substring(s, e)));
      cur = e;
    }
    // The tail keeps realSpace characters and an ellipsis when the rest is longer than realSpace +
    // 3, otherwise it keeps all of it.
    ellipsSpace = realSpace + 3;
    actualSpace = textLength - cur;
    if (ellipsSpace < actualSpace) {
      ListSequence.fromList(tokens).addElement(Token.plain(longText.substring(cur, cur + realSpace)));
      ListSequence.fromList(tokens).addElement(Token.ellipsis());
    } else {
      ListSequence.fromList(tokens).addElement(Token.plain(longText.substring(cur)));
    }
    return tokens;
  }

  /**
   * With no offsets the result is a single plain token holding the whole text.
   */
  private static List<Token> parse(String longText, String[] matches) {
    List<Token> tokens = ListSequence.fromList(new ArrayList<Token>());
    TextIndexManager textIndexManager = (TextIndexManager) ServiceLocator.getBean("textIndexManager");
    List<int[]> offsets = textIndexManager.getOffsets(longText, StringUtils.join(matches, " "));
    int cur = 0;
    for (int[] offset : ListSequence.fromList(offsets)) {
      final int w = offset[0];
      int s = offset[0];
      int e = offset[1];
      ListSequence.fromList(tokens).addElement(Token.plain(longText.substring(cur, s)));
      ListSequence.fromList(tokens).addElement(Token.highlight(longText.substring(s, e)));
      cur = e;
    }
    ListSequence.fromList(tokens).addElement(Token.plain(longText.substring(cur)));
    return tokens;
  }

  /**
   * Tokens are rendered in list order, and each receives the search terms joined by spaces.
   */
  private static String toString(List<Token> tokens, String[] matches) {
    StringBuilder result = new StringBuilder();
    for (Token it : tokens) {
      it.append(result, StringUtils.join(matches, " "));
    }
    return result.toString();
  }

  /**
   * Note the argument order: length comes before space here but after it in parse.
   */
  public static String getHightlighed(String text, String[] matches, int length, int space) {
    return toString(parse(BaseHtmlStringUtil.html(text), matches, space, length), matches);
  }

  public static final int DESCRIPTION_PREVIEW_LENGTH = 200;

  public static final int DESCRIPTION_SURROUND_LETTERS = 15;

  public static final boolean TURN_OFF_HIGHLIGHTING = false;

  /**
   * With filter data, the whole description is cleaned and then trimmed around the matches.
   * Without it, only the first 200 characters of the raw description are cleaned and nothing is
   * highlighted.
   */
  public static String getDescription(final Entity issue, FilterData filterData) {
    if (filterData != null) {
      String[] matches = (String[]) Sequence.fromIterable(filterData.getFilter().getTextSearch(null)).toGenericArray(String.class);
      String clean = getIssueDescription(issue, -1);
      final int length = DESCRIPTION_PREVIEW_LENGTH;
      final int space = DESCRIPTION_SURROUND_LETTERS;
      return toString(parse(clean, matches, space, length), matches);
    } else {
      // The cut is made on the wiki source before markup is removed, so the shown text can be
      // shorter than 200 characters.
      return getIssueDescription(issue, DESCRIPTION_PREVIEW_LENGTH);
    }
  }

  // maxLen == -1 means the whole description
  private static String getIssueDescription(final Entity issue, final int maxLen) {
    final String text;
    // Descriptions are wiki text; only a missing one takes the plain branch.
    if (PrimitiveAssociationSemantics.getBlobAsString(issue, "description") != null) {
      if (maxLen == -1) {
        text = PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
      } else {
        text = StringUtils.substring(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"), 0, maxLen);
      }
      // ContentBuilder runs the closure against a builder context and returns what it appended:
      // the description with wiki markup removed, the issue being passed to the processor through
      // setIssueLinkissue. That text is then HTML-escaped.
      return BaseHtmlStringUtil.html(ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
        public void invoke(TBuilderContext builderContext) {
          builderContext.append(((CharismaWikiProcessorRemoveMarkup) CharismaWikiProcessor.getInstance().createRemoveMarkupProcessor(text)).setIssueLinkissue(issue).processSafe(builderContext));
        }
      }, false));
    } else {
      // Reached only when the description read as null; here the text is escaped without markup
      // processing.
      if (maxLen == -1) {
        text = PrimitiveAssociationSemantics.getBlobAsString(issue, "description");
      } else {
        text = StringUtils.substring(PrimitiveAssociationSemantics.getBlobAsString(issue, "description"), 0, maxLen);
      }
    }
    return BaseHtmlStringUtil.html(text);
  }
}
