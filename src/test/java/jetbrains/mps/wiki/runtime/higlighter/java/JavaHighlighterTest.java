/*
 * Runs JavaHighlighter.process on short snippets and compares its exact HTML. With false as the
 * second argument, the code is wrapped in a pre element of class "wiki code java", and each
 * keyword, number, string or comment is put in a span named by its kind. With true, the code is
 * only escaped. In both cases <, > and double quotes become HTML entities.
 */
package jetbrains.mps.wiki.runtime.higlighter.java;

import org.junit.Assert;
import org.junit.Test;

/**
 * A {code lang=java} block of a description or comment is highlighted by JavaHighlighter, as
 * the wiki processor calls it.
 */
public class JavaHighlighterTest {
  private static String highlight(String code) {
    return new JavaHighlighter().process(code, false);
  }

  private static String span(String clazz, String html) {
    return "<span class=\"" + clazz + "\">" + html + "</span>";
  }

  @Test
  public void javaCodeIsHighlightedAndEscaped() {
    Assert.assertEquals("<pre class=\"wiki code java\">" + span("keyword", "if") + " (a &lt; " + span("number", "0x1F") + ") " +
        span("keyword", "return") + " " + span("string", "&quot;a\\&quot;&lt;b&gt;&quot;") + "; " + span("comment", "// done") + "\n" +
        span("comment", "/* two\n lines */") + "</pre>",
        highlight("if (a < 0x1F) return \"a\\\"<b>\"; // done\n/* two\n lines */"));
    // without markup the code is only escaped
    Assert.assertEquals("a &lt; b", new JavaHighlighter().process("a < b", true));
  }

  /**
   * A token ends where the language ends it: an empty or backslash-ended string literal, a keyword
   * inside a longer name, a string or a comment.
   */
  @Test
  public void tokensEndWhereJavaEndsThem() {
    Assert.assertEquals("<pre class=\"wiki code java\">a = " + span("string", "&quot;&quot;") + "; b = " + span("string", "&quot;x&quot;") + ";</pre>",
        highlight("a = \"\"; b = \"x\";"));
    // The snippet's literal holds c: followed by an escaped backslash, so the string ends at the
    // next quote and "d" becomes a second string span.
    Assert.assertEquals("<pre class=\"wiki code java\">p = " + span("string", "&quot;c:\\\\&quot;") + " + " + span("string", "&quot;d&quot;") + "</pre>",
        highlight("p = \"c:\\\\\" + \"d\""));
    // Keywords inside longer names such as interfaces stay plain, and // or if inside the string
    // start nothing. After the string, "// for int" is a single comment.
    Assert.assertEquals("<pre class=\"wiki code java\">format(interfaces, " + span("string", "&quot;new // if&quot;") + ") " + span("comment", "// for int") + "</pre>",
        highlight("format(interfaces, \"new // if\") // for int"));
  }
}
