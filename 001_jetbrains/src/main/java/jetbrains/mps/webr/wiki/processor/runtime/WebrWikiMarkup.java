/*
 * Renders wiki text in one pass. scan hands the whole input to renderBlocks, which walks it line
 * by line and asks block whether a block element starts there; if none does, the line is rendered
 * as inline text. All output goes through tag, text, newLine, link and mailTo, and isRemoveMarkup
 * only switches a few layout choices, so the remove-markup variant shares all the parsing.
 * isFullWiki narrows both block and inline parsing. Cut bodies, {html} content and stack traces
 * are handed to other processors that write into the same builder context.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.mps.webr.wiki.processor.runtime.utils.AttributeManufacture;
import jetbrains.mps.wiki.runtime.higlighter.java.JavaHighlighter;

/**
 * Renders the wiki markup listed in WebrWiki's help to HTML. Blocks start at a line start: code
 * ({code...}...{code} and ``` fences), {cut head}...{cut}, {html}...{html}, headers (=..= up to
 * ====..====), "-----" rules, lists (*, #, - and their combinations), tables (||head|| and
 * |cell|), quotes (>) and stack traces. Inside lines: bold, italic, strike, underline, mouseover
 * text, colors, monospace, {noformat}, inline code and links. All other text is escaped.
 * Subclasses add inline markup through inlineExtension.
 */
public class WebrWikiMarkup extends TextScanProcessor {
  /**
   * Group 1 holds everything after "code" up to "}", such as " lang=java"; only a lang= option in
   * it sets the language.
   */
  private static final Pattern CODE_START = Pattern.compile("\\{code([ :][^}\\n]*)?\\}");
  private static final Pattern CODE_LANG = Pattern.compile("lang=([\\w+#.-]+)");
  /**
   * The language must be followed by a line break, so "```java" alone on a line opens a fence, but
   * "```x```" on one line does not.
   */
  private static final Pattern FENCE_START = Pattern.compile("```([\\w+#.-]*)[ \\t]*\\n");
  private static final Pattern CUT_START = Pattern.compile("\\{cut( [^}\\n]*)?\\}");
  /**
   * The backreference makes the closing run match the opening one: "== Title ==" gives an h2,
   * while "== Title =" stays plain text.
   */
  private static final Pattern HEADER = Pattern.compile("(={1,4})([^=\\n].*?)\\1[ \\t]*");
  private static final Pattern RULE = Pattern.compile("-{4,}[ \\t]*");
  /**
   * At least one space or tab must follow the markers, so "*bold*" at the start of a line is not a
   * list item.
   */
  private static final Pattern LIST_ITEM = Pattern.compile("([*#-]+)[ \\t]+(.*)");
  private static final Pattern EXCEPTION_LINE = Pattern.compile("\\s*(Caused by: )?[\\w$]+(\\.[\\w$]+)+(: .*)?");
  private static final Pattern FRAME_LINE = Pattern.compile("\\s*(at |\\.\\.\\. \\d+ more|Caused by: ).*");
  /**
   * Only a color name, #rgb or #rrggbb is accepted, so nothing but letters, digits and '#' reaches
   * the style attribute.
   */
  private static final Pattern COLOR_START = Pattern.compile("\\{color:\\s*([a-zA-Z]+|#[0-9a-fA-F]{6}|#[0-9a-fA-F]{3})\\s*\\}");
  /**
   * Stops at whitespace, angle brackets, a double quote, ']' and '|', so a URL ends where
   * bracket-link syntax begins.
   */
  private static final Pattern URL = Pattern.compile("(https?|ftp)://[^\\s<>\"\\]|]+");
  private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
  private LinkAppender linkAppender;
  /**
   * Set by a block that renders inline (a cut), so the next line still starts with a break.
   */
  private boolean inlineBlock;

  protected WebrWikiMarkup(String input) {
    super(input);
  }

  protected int scan(int at) {
    // The whole input is handled in this call; returning its length marks all of it as consumed.
    renderBlocks(input);
    return input.length();
  }

  // ---- output primitives; the remove-markup variant writes text only ----

  /**
   * Writes markup (tags); overridden to write nothing when markup is removed.
   */
  protected void tag(String html) {
    builderContext.append(html);
  }

  protected void newLine() {
    MarkupClass.newLine(builderContext, false, false);
  }

  protected void text(String s) {
    builderContext.append(escape(s));
  }

  protected void link(String url, String textHtml) {
    if (linkAppender == null) {
      linkAppender = new LinkAppender();
      linkAppender.init(builderContext, isMobile(), "");
    }
    linkAppender.appendLink(url, textHtml);
  }

  protected void mailTo(String address) {
    if (linkAppender == null) {
      linkAppender = new LinkAppender();
      linkAppender.init(builderContext, isMobile(), "");
    }
    linkAppender.appendMailToLink(address);
  }

  /**
   * False for the rich-text subset: headers, rules, colors and font styles only.
   */
  protected boolean isFullWiki() {
    return true;
  }

  /**
   * Links of the mobile pages are written for the mobile browser.
   */
  protected boolean isMobile() {
    return false;
  }

  /**
   * Rewrites the attributes of {html} blocks; null keeps the safe attributes as they are.
   */
  protected AttributeManufacture getAttributeManufacture() {
    return null;
  }

  /**
   * True when only the text is written, without markup.
   */
  protected boolean isRemoveMarkup() {
    return false;
  }

  /**
   * Inline markup of a subclass at s[at]; returns the position after it, or -1 when none starts
   * there.
   */
  protected int inlineExtension(String s, int at) {
    return -1;
  }

  // ---- blocks ----

  protected void renderBlocks(String s) {
    int pos = 0;
    // true while no break is due before a plain line: at the start and after a block element
    boolean first = true;
    while (pos < s.length()) {
      int lineEnd = lineEnd(s, pos);
      String line = s.substring(pos, lineEnd);
      // In remove-markup mode block tags write nothing, so every line after the first is preceded
      // by a break.
      if (isRemoveMarkup() && pos > 0) {
        newLine();
      }
      inlineBlock = false;
      int next = block(s, pos, line);
      if (next < 0) {
        // In markup mode a break separates only consecutive plain lines: "a\nb" gives a, a break,
        // then b. A plain line after a header or a list needs no break.
        if (!(first) && !(isRemoveMarkup())) {
          newLine();
        }
        inline(line);
        next = lineEnd + 1;
        first = false;
      } else {
        first = !(inlineBlock);
      }
      pos = next;
    }
  }

  /**
   * Renders the block starting at pos and returns the position after it (after its last line
   * break), or -1 when the line is plain text.
   */
  private int block(String s, int pos, String line) {
    Matcher m;
    // Headers and rules are tested before the isFullWiki check, so the rich-text subset keeps
    // them.
    if ((m = HEADER.matcher(line)).matches()) {
      int level = m.group(1).length();
      tag("<h" + level + ">");
      inline(m.group(2));
      tag("</h" + level + ">");
      return afterLine(s, pos + line.length());
    }
    if (RULE.matcher(line).matches()) {
      tag("<hr/>");
      return afterLine(s, pos + line.length());
    }
    if (!(isFullWiki())) {
      return -1;
    }
    // Matching starts at pos in the whole text, because code, cut and html bodies span lines.
    // Without a closing mark the line falls through to the later tests and, if it fails them all,
    // is plain text.
    if ((m = CODE_START.matcher(s).region(pos, s.length())).lookingAt()) {
      int close = s.indexOf("{code}", m.end());
      if (close >= 0) {
        Matcher lang = CODE_LANG.matcher(m.group(1) == null ? "" : m.group(1));
        code(lang.find() ? lang.group(1) : "", s.substring(m.end(), close));
        return afterLine(s, close + "{code}".length());
      }
    }
    if ((m = FENCE_START.matcher(s).region(pos, s.length())).lookingAt()) {
      // Searching from the newline that the start pattern consumed lets an empty fence "```\n```"
      // close at once; Math.max then yields an empty body.
      int close = s.indexOf("\n```", m.end() - 1);
      if (close >= 0) {
        code(m.group(1), s.substring(m.end(), Math.max(m.end(), close)));
        return afterLine(s, close + 4);
      }
    }
    if ((m = CUT_START.matcher(s).region(pos, s.length())).lookingAt()) {
      int close = s.indexOf("{cut}", m.end());
      if (close >= 0) {
        String head = m.group(1) == null ? "" : m.group(1).trim();
        cut(head, s.substring(m.end(), close));
        return afterLine(s, close + "{cut}".length());
      }
    }
    // 6 is the length of "{html}", which both opens and closes the block.
    if (s.startsWith("{html}", pos)) {
      int close = s.indexOf("{html}", pos + 6);
      if (close >= 0) {
        html(s.substring(pos + 6, close));
        return afterLine(s, close + 6);
      }
    }
    if (LIST_ITEM.matcher(line).matches()) {
      return list(s, pos);
    }
    if (line.startsWith("|")) {
      return table(s, pos);
    }
    if (line.startsWith(">")) {
      return quote(s, pos);
    }
    // An exception-like line on its own, such as "java.util.List", stays plain text; a frame line
    // must follow it.
    if (EXCEPTION_LINE.matcher(line).matches() && nextLineIsFrame(s, pos + line.length())) {
      return stackTrace(s, pos);
    }
    return -1;
  }

  /**
   * Java is highlighted here; for other languages the language is named in the class of the pre
   * element.
   */
  private void code(String lang, String code) {
    // Drops the break right after the opening mark, so "{code}\nx{code}" renders "x" with no
    // leading blank line.
    if (code.startsWith("\n")) {
      code = code.substring(1);
    }
    if (isRemoveMarkup()) {
      text(code);
    } else if (lang.equalsIgnoreCase("java")) {
      builderContext.append(new JavaHighlighter().process(code, false));
    } else {
      tag("<pre class=\"wiki code" + (lang.length() == 0 ? "" : " " + escape(lang.toLowerCase())) + "\">");
      text(code);
      tag("</pre>");
    }
  }

  private void cut(String head, String body) {
    inlineBlock = true;
    // Without markup, the head, a break and the body are written in turn; the body is rendered by
    // a clone for the body text, not parsed by this instance.
    if (isRemoveMarkup()) {
      text(head);
      newLine();
      clone(body).processSafe(builderContext);
      return;
    }
    // Only the head is escaped here; the body is passed on unparsed, together with this processor.
    new WikiUtil(builderContext).appendCutMarkup(escape(head), body, this);
  }

  private void html(String html) {
    if (isRemoveMarkup()) {
      HtmlTextWikiProcessorRemoveMarkup.create(html).processSafe(builderContext);
    } else {
      HtmlTextWikiProcessorMarkup.create(html).setHtmlTextWikiProcessor_attributeManufacture(getAttributeManufacture()).processSafe(builderContext);
    }
  }

  /**
   * open holds the markers of the lists currently open, outermost first. Each line closes the
   * lists past the common prefix with its own markers and opens the rest. For "* a", "** b", "# c"
   * this gives <ul><li>a<ul><li>b, then </li></ul></li></ul><ol><li>c, and finally </li></ol>. A
   * line at the same level only closes its <li>.
   */
  private int list(String s, int pos) {
    String open = "";
    while (pos < s.length()) {
      int lineEnd = lineEnd(s, pos);
      Matcher m = LIST_ITEM.matcher(s.substring(pos, lineEnd));
      if (!(m.matches())) {
        break;
      }
      String markers = m.group(1);
      int common = 0;
      while (common < open.length() && common < markers.length() && open.charAt(common) == markers.charAt(common)) {
        common++;
      }
      if (common == markers.length() && common == open.length()) {
        tag("</li>");
      }
      for (int k = open.length() - 1; k >= common; k--) {
        tag("</li>" + listTag(open.charAt(k), false));
      }
      // Going back to an outer level, the parent item is closed as well before the new one opens.
      if (common == markers.length() && common < open.length()) {
        tag("</li>");
      }
      for (int k = common; k < markers.length(); k++) {
        tag(listTag(markers.charAt(k), true));
      }
      // Without tags the items would run together, so each item after the first starts a new line.
      if (isRemoveMarkup() && open.length() > 0) {
        newLine();
      }
      tag("<li>");
      inline(m.group(2));
      open = markers;
      pos = lineEnd + 1;
    }
    for (int k = open.length() - 1; k >= 0; k--) {
      tag("</li>" + listTag(open.charAt(k), false));
    }
    return pos;
  }

  private static String listTag(char marker, boolean open) {
    String name = (marker == '#' ? "ol" : "ul");
    if (!(open)) {
      return "</" + name + ">";
    }
    return marker == '-' ? "<ul style=\"list-style-type: circle\">" : "<" + name + ">";
  }

  private int table(String s, int pos) {
    tag("<table class=\"wikitable\">");
    boolean first = true;
    while (pos < s.length() && s.startsWith("|", pos)) {
      int lineEnd = lineEnd(s, pos);
      String line = s.substring(pos, lineEnd).trim();
      // A row's start decides whether it is a header row; in a header row, "||" separates all the
      // cells.
      boolean header = line.startsWith("||");
      String separator = (header ? "\\|\\|" : "\\|");
      // The -1 limit keeps trailing empty strings, so "|a|b|" splits into "a", "b", "". Exactly
      // that last empty cell, left by the closing bar, is dropped below.
      String[] cells = line.substring(header ? 2 : 1).split(separator, -1);
      int count = cells.length;
      if (count > 0 && cells[count - 1].trim().length() == 0) {
        count--;
      }
      if (isRemoveMarkup() && !(first)) {
        newLine();
      }
      first = false;
      tag("<tr>");
      for (int k = 0; k < count; k++) {
        if (isRemoveMarkup() && k > 0) {
          text(" ");
        }
        tag(header ? "<th>" : "<td>");
        inline(cells[k].trim());
        tag(header ? "</th>" : "</td>");
      }
      tag("</tr>");
      pos = lineEnd + 1;
    }
    tag("</table>");
    return pos;
  }

  private int quote(String s, int pos) {
    tag("<blockquote class=\"wikiquote\">");
    boolean first = true;
    while (pos < s.length() && s.startsWith(">", pos)) {
      int lineEnd = lineEnd(s, pos);
      if (!(first)) {
        newLine();
      }
      String line = s.substring(pos + 1, lineEnd);
      // Removes '>' and one space after it, so "> quoted" renders "quoted".
      inline(line.startsWith(" ") ? line.substring(1) : line);
      first = false;
      pos = lineEnd + 1;
    }
    tag("</blockquote>");
    return pos;
  }

  private boolean nextLineIsFrame(String s, int lineEnd) {
    // lineEnd is the index of the break that ends the current line; at the end of the text there
    // is no next line, and the answer is false.
    return lineEnd < s.length() && FRAME_LINE.matcher(s.substring(lineEnd + 1, lineEnd(s, lineEnd + 1))).matches();
  }

  private int stackTrace(String s, int pos) {
    int end = lineEnd(s, pos);
    while (end < s.length()) {
      String next = s.substring(end + 1, lineEnd(s, end + 1));
      // The trace grows while the next line is a frame, or an exception line that is itself
      // followed by a frame, so chained causes stay in one block.
      if (!(FRAME_LINE.matcher(next).matches() || EXCEPTION_LINE.matcher(next).matches() && nextLineIsFrame(s, lineEnd(s, end + 1)))) {
        break;
      }
      end = lineEnd(s, end + 1);
    }
    appendStackTrace(s.substring(pos, end));
    return end + 1;
  }

  /**
   * Protected so subclasses can replace it; the wrapper div goes through tag and so disappears
   * when markup is removed.
   */
  protected void appendStackTrace(String trace) {
    tag("<div class=\"wiki-stacktrace\">");
    if (isRemoveMarkup()) {
      StackProcessorUniversalRemoveMarkup.create(trace).processSafe(builderContext);
    } else {
      StackProcessorUniversalMarkup.create(trace).processSafe(builderContext);
    }
    tag("</div>");
  }

  private static int lineEnd(String s, int pos) {
    int end = s.indexOf('\n', pos);
    return end < 0 ? s.length() : end;
  }

  /**
   * Position after the line break that ends the line holding pos.
   */
  private static int afterLine(String s, int pos) {
    // Skips only a blank rest of line. "{cut}x{cut}  \n" continues after the break, but
    // "{cut}x{cut} tail" returns pos, so " tail" is scanned as a line of its own.
    int end = s.indexOf('\n', pos);
    if (end < 0) {
      return s.substring(pos).trim().length() == 0 ? s.length() : pos;
    }
    String rest = s.substring(pos, end);
    return rest.trim().length() == 0 ? end + 1 : pos;
  }

  // ---- inline ----

  protected void inline(String s) {
    // Each position either starts markup, which inlineAt handles, or is written as one escaped
    // character.
    int i = 0;
    while (i < s.length()) {
      int next = inlineAt(s, i);
      if (next < 0) {
        text(String.valueOf(s.charAt(i)));
        next = i + 1;
      }
      i = next;
    }
  }

  private int inlineAt(String s, int i) {
    // Subclass markup is tried before the built-in forms, so it can take over any start character.
    int ext = inlineExtension(s, i);
    if (ext >= 0) {
      return ext;
    }
    char c = s.charAt(i);
    int close;
    Matcher m;
    // The rich-text subset looks only at these start characters; links and the rest become plain
    // text.
    if (!(isFullWiki()) && "{'-+*~".indexOf(c) < 0) {
      return -1;
    }
    switch (c) {
      case '{':
        // In the rich-text subset the noformat, monospace and {{...}} forms are skipped, and only
        // color is tried.
        if (!(isFullWiki())) {
        } else if ((close = span(s, i, "{noformat}", "{noformat}")) >= 0) {
          // 10 and 11 are the lengths of "{noformat}" and "{monospace}"; noformat content is
          // escaped but never parsed.
          text(s.substring(i + 10, close));
          return close + 10;
        } else if ((close = span(s, i, "{monospace}", "{monospace}")) >= 0) {
          tag("<tt>");
          inline(s.substring(i + 11, close));
          tag("</tt>");
          return close + 11;
        } else if ((close = span(s, i, "{{", "}}")) >= 0) {
          tag("<tt>");
          text(s.substring(i + 2, close));
          tag("</tt>");
          return close + 2;
        }
        if ((m = COLOR_START.matcher(s).region(i, s.length())).lookingAt() && (close = s.indexOf("{color}", m.end())) >= 0) {
          tag("<span style=\"color: " + m.group(1) + "\">");
          inline(s.substring(m.end(), close));
          tag("</span>");
          return close + 7;
        }
        return -1;
      case '`':
        // Double backticks are tried first, so a single backtick can appear inside: "``a`b``"
        // shows a`b. Empty content does not count.
        String ticks = (s.startsWith("``", i) ? "``" : "`");
        if ((close = span(s, i, ticks, ticks)) > i + ticks.length()) {
          tag("<code>");
          text(s.substring(i + ticks.length(), close));
          tag("</code>");
          return close + ticks.length();
        }
        return -1;
      case '\'':
        // The longest quote run is tried first, so "'''x'''" gives bold x.
        for (String q : new String[]{"'''''", "'''", "''"}) {
          if ((close = span(s, i, q, q)) > i + q.length()) {
            String open = (q.length() == 5 ? "<b><i>" : (q.length() == 3 ? "<b>" : "<i>"));
            String end = (q.length() == 5 ? "</i></b>" : (q.length() == 3 ? "</b>" : "</i>"));
            tag(open);
            inline(s.substring(i + q.length(), close));
            tag(end);
            return close + q.length();
          }
        }
        return -1;
      case '-':
        return wrapped(s, i, "--", "<strike>", "</strike>");
      case '+':
        return wrapped(s, i, "+", "<u>", "</u>");
      case '*':
        return wrapped(s, i, "*", "<b>", "</b>");
      case '~':
        if ((close = span(s, i, "~~", "~~")) > i + 2) {
          String body = s.substring(i + 2, close);
          // "~~text|title~~" shows text with title as its mouseover; without a bar the marks stay
          // plain.
          int bar = body.indexOf('|');
          if (bar < 0) {
            return -1;
          }
          tag("<span title=\"" + escape(body.substring(bar + 1)) + "\">");
          inline(body.substring(0, bar));
          tag("</span>");
          return close + 2;
        }
        return -1;
      case '[':
        return bracketLink(s, i);
      case '<':
        // Only a whole URL or e-mail address between angle brackets becomes a link; any other "<"
        // is escaped as text.
        if ((close = s.indexOf('>', i)) > i + 1) {
          String target = s.substring(i + 1, close);
          if (URL.matcher(target).matches()) {
            link(target, escape(target));
            return close + 1;
          }
          if (EMAIL.matcher(target).matches()) {
            mailTo(target);
            return close + 1;
          }
        }
        return -1;
      default:
        // A bare URL is linked only at the start of a word. trimUrl keeps trailing punctuation out
        // of the link, and that punctuation is then scanned as text.
        if ((c == 'h' || c == 'f') && (i == 0 || !(Character.isLetterOrDigit(s.charAt(i - 1)))) && (m = URL.matcher(s).region(i, s.length())).lookingAt()) {
          String url = trimUrl(m.group());
          link(url, escape(url));
          return i + url.length();
        }
        return -1;
    }
  }

  /**
   * Markup that must open at a word start and close at a word end, e.g. *bold*.
   */
  private int wrapped(String s, int i, String mark, String open, String end) {
    // "a *b* c" is bold. "2*3*4" is not, because the mark follows a digit, and neither is "* b*",
    // because a space follows the mark.
    if (i > 0 && Character.isLetterOrDigit(s.charAt(i - 1))) {
      return -1;
    }
    int close = span(s, i, mark, mark);
    if (close <= i + mark.length() || Character.isWhitespace(s.charAt(i + mark.length())) || Character.isWhitespace(s.charAt(close - 1))) {
      return -1;
    }
    int after = close + mark.length();
    if (after < s.length() && Character.isLetterOrDigit(s.charAt(after))) {
      return -1;
    }
    tag(open);
    inline(s.substring(i + mark.length(), close));
    tag(end);
    return after;
  }

  /**
   * [url], [url alias] and [alias|url].
   */
  private int bracketLink(String s, int i) {
    int close = s.indexOf(']', i);
    if (close < 0) {
      return -1;
    }
    String body = s.substring(i + 1, close).trim();
    String url;
    String alias;
    int bar = body.lastIndexOf('|');
    if (bar >= 0) {
      alias = body.substring(0, bar).trim();
      url = body.substring(bar + 1).trim();
    } else {
      int space = body.indexOf(' ');
      url = (space < 0 ? body : body.substring(0, space));
      alias = (space < 0 ? body : body.substring(space + 1).trim());
    }
    // A target that is not a URL leaves the '[' as plain text.
    if (!(URL.matcher(url).matches())) {
      return -1;
    }
    link(url, escape(alias));
    return close + 1;
  }

  private static String trimUrl(String url) {
    int end = url.length();
    while (end > 0 && ".,;:!?)'".indexOf(url.charAt(end - 1)) >= 0) {
      end--;
    }
    return url.substring(0, end);
  }

  /**
   * Position of the closing mark of a span opened at i, or -1.
   */
  private static int span(String s, int i, String open, String close) {
    if (!(s.startsWith(open, i))) {
      return -1;
    }
    // The search starts after the opening mark, so a closing mark equal to the opening one is
    // never found at i itself.
    return s.indexOf(close, i + open.length());
  }

  protected static String escape(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '&':
          sb.append("&amp;");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  public IWikiProcessor clone(String text) {
    // Copies the live preview mode to the processor for the new text; cut renders its body through
    // this method.
    WebrWikiMarkup result = create(text);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static WebrWikiMarkup create(String text) {
    return new WebrWikiMarkup(text);
  }
}
