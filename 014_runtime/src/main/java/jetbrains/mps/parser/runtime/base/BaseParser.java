/*
 * Base for generated recursive-descent parsers that turn a line of text into an ASTNode tree and
 * offer completion suggestions at a caret. Input is split into words by Tokenizer and handed to
 * the subclass's start method. A caret of -1 means plain parsing; a non-negative caret makes
 * terminal matches also produce SuggestItem candidates. Subclass rules build Symbol results
 * through the protected create*Symbol helpers, which match terminals, exclusions and end of input
 * against the word list at a given index. The debug and caseSensitive flags are per-instance state
 * read during matching, and debug is also pushed to imported parsers.
 */
package jetbrains.mps.parser.runtime.base;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ISequenceClosure;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.context.ASTNode;
import jetbrains.mps.parser.runtime.context.Symbol;
import jetbrains.mps.parser.runtime.lexer.Tokenizer;
import jetbrains.mps.parser.runtime.lexer.Word;
import org.apache.commons.lang.StringUtils;

public abstract class BaseParser {
  /**
   * When true, token, except and end-of-input matches and rule enter/exit events are traced to
   * standard output.
   */
  private boolean debug;
  /**
   * When false, input words are lowercased before comparison with lexems; the lexems themselves
   * are compared as given.
   */
  private boolean caseSensitive;

  /**
   * Tokenizes the whole input and parses from word 0 with caret -1, so suggestToken produces
   * nothing. Unchecked exceptions pass through unchanged; only checked ones are wrapped in a
   * ParseException carrying the input.
   */
  public ASTNode parse(String input) {
    try {
      List<Word> words = Tokenizer.toWords(input, false, true);
      return start(words, 0, -1);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new ParseException(input, e);
    }
  }

  /**
   * Only the text before the caret is tokenized and parsed, so suggestions reflect what precedes
   * the caret. The node argument is used only to find the span to replace. Any exception, checked
   * or not, becomes a SuggestException with the input and caret.
   */
  public Iterable<SuggestItem> suggest(final ASTNode node, final String input, final int caret) {
    try {
      final List<Word> suggestWords = Tokenizer.toWords(StringUtils.substring(input, 0, caret), false, true);
      final ASTNode astNode = start(suggestWords, 0, caret);

      // lazily yields the suggest items of the parsed node, skipping repeated options
      Iterable<SuggestItem> suggestItems = Sequence.fromClosure(new ISequenceClosure<SuggestItem>() {
        public Iterable<SuggestItem> iterable() {
          return new Iterable<SuggestItem>() {
            public Iterator<SuggestItem> iterator() {
              return new YieldingIterator<SuggestItem>() {
                // State machine for the lazy loop: 0 creates the seen-option set, 4 opens the
                // iterator, 5 advances it, 6 reads the option, 9 tests it against the set, 10
                // records it, and 12 yields. State 1, set when the iterator is exhausted, falls to
                // default and ends iteration.
                private int __CP_state = 0;
                private Set<String> usedOptions;
                private SuggestItem suggestItem;
                private Iterator<SuggestItem> suggestItemIterator;
                private String option;

                protected boolean moveToNext() {
                  while (true) {
                    switch (__CP_state) {
                      case -1:
                        assert false : "Internal error";
                        return false;
                      case 0:
                        usedOptions = SetSequence.fromSet(new HashSet<String>());
                        __CP_state = 4;
                        continue;
                      case 4:
                        suggestItemIterator = Sequence.fromIterable(astNode.suggestItems).iterator();
                        break;
                      case 5:
                        break;
                      case 6:
                        option = suggestItem.getOption();
                        __CP_state = 9;
                        continue;
                      case 9:
                        if (!(SetSequence.fromSet(usedOptions).contains(option))) {
                          __CP_state = 10;
                          continue;
                        }
                        __CP_state = 5;
                        continue;
                      case 10: {
                        SetSequence.fromSet(usedOptions).addElement(option);
                        __CP_state = 12;
                        continue;
                      }
                      case 12:
                        __CP_state = 5;
                        // The state is set to 5 before yielding, so the next call resumes by
                        // advancing the iterator.
                        this.yield(suggestItem);
                        return true;
                      default:
                        return false;
                    }
                    // states 4 and 5 advance the iterator
                    if (!(suggestItemIterator.hasNext())) {
                      __CP_state = 1;
                      continue;
                    }
                    suggestItem = suggestItemIterator.next();
                    __CP_state = 6;
                  }
                }
              };
            }
          };
        }
      });

      // Ranges are widened only when some word precedes the caret; with nothing before it, items
      // keep the offsets set during matching.
      if (ListSequence.fromList(suggestWords).isNotEmpty()) {
        // complete words, add replace 
        ASTNode replaceNode = node.getReplaceNode(caret);
        // Without a replace node at the caret, completion both starts and ends at the caret.
        final int startOffset = (replaceNode != null ? replaceNode.getCharStartOffset() : caret);
        final int endOffset = Math.max(0, (replaceNode != null ? replaceNode.getCharEndOffset() : caret));
        final Wrappers._int trailingSpace = new Wrappers._int(0);
        // Skip space characters into replaceEnd.

        while (endOffset + trailingSpace.value < input.length() && input.charAt(endOffset + trailingSpace.value) == ' ') {
          trailingSpace.value++;
        }
        // rise up completionStart in old items 
        suggestItems = Sequence.fromIterable(suggestItems).select(new ISelector<SuggestItem, SuggestItem>() {
          public SuggestItem select(SuggestItem it) {
            if (it instanceof SuggestItemImpl) {
              SuggestItemImpl impl = ((SuggestItemImpl) it);
              String suf = impl.getSuffix();
              // The start only moves left, so an item that already starts before the replace node
              // keeps its earlier start; items that are not SuggestItemImpl pass through
              // untouched.
              impl.setCompletionStart(Math.min(impl.getCompletionStart(), startOffset));
              impl.setCompletionEnd(endOffset + (suf != null && suf.length() > 0 && suf.charAt(suf.length() - 1) == ' ' ? trailingSpace.value : 0));
            }
            return it;
          }
        });
      }
      return suggestItems;
    } catch (Exception e) {
      throw new SuggestException(input, caret, e);
    }
  }

  public void setDebug(boolean value) {
    setDebug(value, SetSequence.fromSet(new HashSet<BaseParser>()));
  }

  // returns true if visited parser first time. 
  private boolean setDebug(boolean value, Set<BaseParser> visitedParsers) {
    if (SetSequence.fromSet(visitedParsers).contains(this))
      return false;
    this.debug = value;
    SetSequence.fromSet(visitedParsers).addElement(this);
    BaseParser[] parsers = getImportedParsers();
    if (parsers != null)
      for (BaseParser parser : parsers) {
        parser.setDebug(value, visitedParsers);
      }
    return true;
  }

  /**
   * Subclasses that delegate to other parsers return them here so setDebug reaches them; null
   * means none.
   */
  protected BaseParser[] getImportedParsers() {
    return null;
  }

  public boolean isDebug() {
    return debug;
  }

  protected void fireNonTerminalEnter(String name) {
    if (isDebug()) {
      System.out.printf("<%s>", name);
    }
  }

  /**
   * On acceptance prints the matched words from inPosition, with the end index clamped to the last
   * word so a length reaching past the input still prints.
   */
  protected void fireNonTerminalExit(String name, boolean accepted, List<Word> words, int inPosition, int consumedLength) {
    if (isDebug()) {
      if (accepted) {
        System.out.printf("%n</%s [%d:%d]'%s'>", name, inPosition, consumedLength, Word.toString(words, inPosition, Math.min(inPosition + consumedLength - 1, ListSequence.fromList(words).count() - 1)));
      } else {
        System.out.printf("</%s ->", name);
      }
    }
  }

  /**
   * Returns null, not an empty sequence, when caret is negative or nothing fits. If a word exists
   * at inPosition and spans the caret (or ends at it when appendSpace is set), its text before the
   * caret must be a prefix of lexem. Example: word "sel" at offsets 10..13 with caret 12 gives
   * prefix "se", which "select" starts with, so the item covers 10..13 with matching end 2. Past
   * the last word, an item is offered at the caret only when the last word ends exactly there.
   */
  public Iterable<SuggestItem> suggestToken(List<Word> words, int inPosition, int caret, String lexem, String suggestDescription, boolean appendSpace) {
    Iterable<SuggestItem> suggestItems = null;
    if (caret >= 0) {
      String token = token(words, inPosition);
      if (token != null) {
        int s = ListSequence.fromList(words).getElement(inPosition).getStartOffset();
        int e = ListSequence.fromList(words).getElement(inPosition).getEndOffset();
        if (s <= caret && (caret < e || appendSpace && caret == e)) {
          String prefix = StringUtils.substring(token, 0, caret - s);
          if (lexem.startsWith(prefix)) {
            SuggestItemImpl suggestItem = createSuggestItem(lexem, suggestDescription, caret, s, e, appendSpace);
            // A following space word is taken into the completion range, so the completion also
            // replaces that space.
            if (inPosition + 1 < ListSequence.fromList(words).count() && ListSequence.fromList(words).getElement(inPosition + 1).getType() == Word.Type.SPACE) {
              suggestItem.setCompletionEnd(ListSequence.fromList(words).getElement(inPosition + 1).getEndOffset());
            }
            suggestItems = Sequence.singleton(suggestItem);
          }
        }
      } else if (ListSequence.fromList(words).isNotEmpty()) {
        if (ListSequence.fromList(words).last().getEndOffset() == caret) {
          SuggestItemImpl suggestItem = createSuggestItem(lexem, suggestDescription, caret, caret, caret, appendSpace);
          suggestItems = Sequence.singleton(suggestItem);
        }
      }
    }
    return suggestItems;
  }

  public void setCaseSensitive(boolean value) {
    this.caseSensitive = value;
  }

  public abstract ASTNode start(List<Word> words, int position, int caret);

  /**
   * Returns null for an index outside the list, which callers treat as end of input.
   */
  public String token(List<Word> words, int inPosition) {
    if (inPosition >= 0 && ListSequence.fromList(words).count() > inPosition) {
      String token = ListSequence.fromList(words).getElement(inPosition).getWord();
      return (caseSensitive ? token : token.toLowerCase());
    }
    return null;
  }

  /**
   * The matching range is counted from completionStart, so matchingEnd equals the length of the
   * typed text before the cursor.
   */
  private SuggestItemImpl createSuggestItem(String option, String description, int cursor, int completionStart, int completionEnd, boolean appendSpace) {
    SuggestItemImpl suggestItem = new SuggestItemImpl();
    suggestItem.setOption(option);
    suggestItem.setDescription(description);
    if (appendSpace)
      suggestItem.setSuffix(" ");

    suggestItem.setMatchingStart(0);
    suggestItem.setMatchingEnd(cursor - completionStart);
    suggestItem.setCompletionStart(completionStart);
    suggestItem.setCompletionEnd(completionEnd);
    return suggestItem;
  }

  protected Symbol createTransitiveSymbol(int position) {
    return new Symbol(position, 0, true, null);
  }

  /**
   * Suggestions are gathered only for terminals with a non-empty description, whether or not the
   * match itself succeeded.
   */
  protected Symbol createTerminalSymbol(List<Word> words, int position, String token, int caret, String suggestDescription, boolean appendSuggestSpace) {
    int length = matchesToken(words, position, token);
    Iterable<SuggestItem> suggestItems = null;

    if (suggestDescription != null && suggestDescription.length() > 0) {
      suggestItems = suggestToken(words, position, caret, token, suggestDescription, appendSuggestSpace);
    }

    return new Symbol(position, length, length > 0, suggestItems);
  }

  /**
   * A lexem may span several consecutive words: each word whose text is a prefix of the remaining
   * lexem is consumed. For example, lexem "a.b" over the words "a", ".", "b" yields 3. The result
   * is a count of words, and it drops to 0 unless the whole lexem was consumed.
   */
  private int matchesToken(List<Word> words, int position, String lexem) {
    int len = 0;
    for (int i = position; i < ListSequence.fromList(words).count(); i++) {
      String token = ListSequence.fromList(words).getElement(i).getWord();
      token = (caseSensitive ? token : token.toLowerCase());
      if (lexem.startsWith(token)) {
        len++;
        lexem = StringUtils.substring(lexem, token.length());
      } else {
        break;
      }
    }
    if (lexem.length() > 0) {
      len = 0;
    }
    if (len > 0 && isDebug()) {
      System.out.printf("%n<token [%d:%d]'%s'/>", position, len, lexem);
    }
    return len;
  }

  /**
   * Always accepted; a rejected inner symbol adds length 0, but its suggestions and stopSuggest
   * flag are still kept.
   */
  protected Symbol createOptionalSymbol(int position, Symbol innerSymbol) {
    Symbol symbol = new Symbol(position, (innerSymbol.accepted ? innerSymbol.length : 0), true, innerSymbol.suggestItems);
    symbol.stopSuggest = innerSymbol.stopSuggest;
    return symbol;
  }

  /**
   * Consumes exactly one word when the current token is none of the given tokens. At end of input
   * the token is null, which only a null entry in tokens would exclude.
   */
  protected Symbol createExceptSymbol(List<Word> words, int position, String... tokens) {
    boolean matches = matchesExcept(words, position, tokens);
    return new Symbol(position, (matches ? 1 : 0), matches, null);
  }

  private boolean matchesExcept(List<Word> words, int inPosition, String... tokens) {
    String t = token(words, inPosition);

    for (String token : tokens) {
      if (equalsNullSafe(t, token)) {
        return false;
      }
    }
    if (isDebug()) {
      System.out.printf("%n<except [%d:1]'%s'/>", inPosition, t);
    }
    return true;
  }

  /**
   * Has zero length and is accepted only once position has reached the end of the word list.
   */
  protected Symbol createEofSymbol(List<Word> words, int position) {
    return new Symbol(position, 0, matchesEof(words, position), null);
  }

  private boolean matchesEof(List<Word> words, int position) {
    boolean b = position >= ListSequence.fromList(words).count();
    if (b && isDebug()) {
      System.out.printf("%n<eof [%d:0]/>", position);
    }
    return b;
  }

  /**
   * Starts unaccepted with zero length and no suggestions.
   */
  protected Symbol createConcatenationSymbol(int position) {
    return new Symbol(position, 0, false, null);
  }

  protected Symbol createAlternationSymbol(int position) {
    return new Symbol(position, 0, false, null);
  }

  protected Symbol createCustomSymbol(int position) {
    return new Symbol(position, 0, true, null);
  }

  /**
   * Two nulls are equal; a null and a non-null are not.
   */
  private static boolean equalsNullSafe(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
