package jetbrains.youtrack.mailbox.fetch;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ListSequence;

/*
On matchBody builds body with closing unclosed tags.
  The rest of html after the matched body
  is searched for a quote by findQuote
*/
public class HtmlMatcher {
  private String plainText;
  private String htmlText;
  private List<String> tags = ListSequence.fromList(new ArrayList<String>());
  private int plainIndex = 0;
  private int htmlIndex = 0;
  private String body = null;
  private String quote = null;

  private HtmlMatcher(String plainText, String htmlText) {
    this.plainText = plainText;
    this.htmlText = htmlText;
  }

  //Puts tag to stack if it is open or executes the code if it is closing one
//  Also it removes attributes and skips xml headers, comments and break tags
  private void processNextTag(_FunctionTypes._void_P1_E0<? super String> onClosingTag) {
    // htmlIndex must point at '<'; the name runs to the first space or '>', and htmlIndex ends
    // just past '>'.
    int i = this.htmlIndex + 1;
    while (i < this.htmlText.length() && this.htmlText.charAt(i) != ' ' && this.htmlText.charAt(i) != '>') {
      i++;
    }
    String tag = this.htmlText.substring(this.htmlIndex + 1, i);
    // Names ending in "br" or "xml" or starting with "!" are neither pushed nor passed to
    // onClosingTag.
    if (!(tag.endsWith("br") || tag.endsWith("xml") || tag.startsWith("!"))) {//exclude empty and comment tags
      if (tag.charAt(0) != '/') {
        ListSequence.fromList(this.tags).addElement(tag);
      } else {
        onClosingTag.invoke(tag);
      }
    }
    while (i < this.htmlText.length() && this.htmlText.charAt(i) != '>') {
      i++;
    }
    this.htmlIndex = i + 1;
  }

  // searches for the same non space text in both htmlText and plainText
//  insert closing tags for still opened "custom" or "big" tags (like <div> and <table>)
  private void matchBody() {
    while (this.plainIndex < this.plainText.length() && this.htmlIndex < this.htmlText.length()) {
      // Only letters and digits of plainText are matched; other plain characters are skipped.
      if (Character.isLetterOrDigit(this.plainText.charAt(this.plainIndex))) {
        if (this.htmlText.charAt(this.htmlIndex) == '<') {
          this.processNextTag(new _FunctionTypes._void_P1_E0<String>() {
            public void invoke(String tag) {
              // Pops up to and including the nearest matching open tag; with no match the stack
              // empties.
              while (ListSequence.fromList(HtmlMatcher.this.tags).isNotEmpty() && !(ListSequence.fromList(HtmlMatcher.this.tags).last().equals(tag.substring(+1, tag.length())))) {
                ListSequence.fromList(HtmlMatcher.this.tags).removeLastElement();
              }
              if (ListSequence.fromList(HtmlMatcher.this.tags).isNotEmpty()) {
                ListSequence.fromList(HtmlMatcher.this.tags).removeLastElement();
              }
            }
          });
        } else if (this.htmlText.charAt(this.htmlIndex) == '&') {
          // Entities are skipped whole and never matched against plain text.
          while (this.htmlIndex < this.htmlText.length() && this.htmlText.charAt(this.htmlIndex) != ';') {
            this.htmlIndex++;
          }
          this.htmlIndex++;
        } else if (nullSafeEquals(this.plainText.charAt(this.plainIndex), this.htmlText.charAt(this.htmlIndex))) {
          this.plainIndex++;
          this.htmlIndex++;
        } else {
          this.htmlIndex++;
        }
      } else {
        // skip attachments' links
        if (this.plainText.charAt(this.plainIndex) == '[' && this.htmlText.charAt(this.htmlIndex) != '[') {
          while (this.plainIndex < this.plainText.length() && this.plainText.charAt(this.plainIndex) != ']') {
            this.plainIndex++;
          }
        }
        this.plainIndex++;
      }
    }


    // Extending to the next tag keeps the body from ending mid-text.
    while (this.htmlIndex < this.htmlText.length() && this.htmlText.charAt(this.htmlIndex) != '<') {
      // skip to the next tag
      this.htmlIndex++;
    }
    this.body = this.htmlText.substring(0, Math.min(this.htmlIndex, this.htmlText.length()));
    // Remaining open tags are closed innermost first.
    for (String tag : ListSequence.fromList(this.tags).reversedList()) {
      this.body = this.body + "</" + tag + ">";
    }
  }

  private void findQuote() {
    // Moves to the next opening tag; closing tags left over from the body are skipped.
    while (this.htmlIndex + 1 < this.htmlText.length() && (this.htmlText.charAt(this.htmlIndex) != '<' || this.htmlText.charAt(this.htmlIndex + 1) == '/')) {
      this.htmlIndex++;
    }
    int quoteStart = this.htmlIndex;
    int quoteEnd = this.htmlIndex;
    while (this.htmlIndex < this.htmlText.length()) {
      if (this.htmlText.charAt(this.htmlIndex) == '<') {
        final Wrappers._boolean toRemove = new Wrappers._boolean(false);
        this.processNextTag(new _FunctionTypes._void_P1_E0<String>() {
          public void invoke(String tag) {
            // Only a closing tag matching the stack top extends the quote; unmatched ones are
            // ignored.
            if (ListSequence.fromList(HtmlMatcher.this.tags).isNotEmpty() && ListSequence.fromList(HtmlMatcher.this.tags).last().equals(tag.substring(+1, tag.length()))) {
              ListSequence.fromList(HtmlMatcher.this.tags).removeLastElement();
              toRemove.value = true;
            }
          }
        });
        if (toRemove.value) {
          quoteEnd = this.htmlIndex;
        }
      } else {
        this.htmlIndex++;
      }
    }

    // quote stays null when no such closing tag was seen.
    if (quoteEnd > quoteStart) {
      this.quote = this.htmlText.substring(quoteStart, Math.min(quoteEnd, this.htmlText.length()));
    }
  }

  /**
   * Match html against plain text
   *
   * @param plainText
   * @param htmlText
   * @return body and quote
   */
  public static Tuples._2<String, String> match(String plainText, String htmlText) {
    // body is always non-null after matchBody; quote may be null.
    HtmlMatcher hm = new HtmlMatcher(plainText, htmlText);
    hm.matchBody();
    hm.findQuote();

    return MultiTuple.<String,String>from(hm.body, hm.quote);
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    return (a != null ? a.equals(b) : a == b);
  }
}
