package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Highlights Java source: keywords, comments, string and character literals and numbers are
 * wrapped in spans with their own class; everything is written escaped.
 */
public class JavaHighlighterProcessorMarkup extends TextScanProcessor {
  static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void", "volatile", "while", "true", "false", "null"));

  protected JavaHighlighterProcessorMarkup(String input) {
    super(input);
  }

  protected int scan(int at) {
    int end = tokenEnd(input, at);
    String spanClass = tokenClass(input, at, end);
    if (spanClass != null) {
      builderContext.append("<span class=\"" + spanClass + "\">");
    }
    for (int i = at; i < end; ) {
      i = appendEscaped(i);
    }
    if (spanClass != null) {
      builderContext.append("</span>");
    }
    return end;
  }

  /**
   * End of the token at the given position: a comment, a literal, a word or a single character.
   */
  static int tokenEnd(String s, int at) {
    char c = s.charAt(at);
    if (s.startsWith("//", at)) {
      int eol = s.indexOf('\n', at);
      return eol < 0 ? s.length() : eol;
    }
    if (s.startsWith("/*", at)) {
      int close = s.indexOf("*/", at + 2);
      return close < 0 ? s.length() : close + 2;
    }
    if (c == '"' || c == '\'') {
      int i = at + 1;
      while (i < s.length() && s.charAt(i) != c && s.charAt(i) != '\n') {
        i += (s.charAt(i) == '\\' ? 2 : 1);
      }
      return Math.min(i + 1, s.length());
    }
    if (Character.isJavaIdentifierStart(c) || Character.isDigit(c)) {
      int i = at + 1;
      while (i < s.length() && (Character.isJavaIdentifierPart(s.charAt(i)) || Character.isDigit(c) && s.charAt(i) == '.')) {
        i++;
      }
      return i;
    }
    return at + 1;
  }

  static String tokenClass(String s, int at, int end) {
    char c = s.charAt(at);
    if (s.startsWith("//", at) || s.startsWith("/*", at)) {
      return "java-comment";
    }
    if (c == '"' || c == '\'') {
      return "java-string";
    }
    if (Character.isDigit(c)) {
      return "java-number";
    }
    if (KEYWORDS.contains(s.substring(at, end))) {
      return "java-keyword";
    }
    return null;
  }

  public IWikiProcessor clone(String text) {
    JavaHighlighterProcessorMarkup result = create(text);
    result.setWrapWithDiv(wrapWithDiv);
    result.setLivePreviewMode(livePreviewMode);
    return result;
  }

  public static JavaHighlighterProcessorMarkup create(String text) {
    return new JavaHighlighterProcessorMarkup(text);
  }
}
