/*
 * Configures the generic regex highlighter for Java source. The constructor registers a
 * word-bounded pattern for each keyword, followed by number, string and comment patterns, and tags
 * each with a CSS class name. The base class's highlight loop chooses among these patterns, so
 * registration order matters only when two of them match at the same start with the same length.
 * The language name also forms the {code lang=java} wiki markers. The sample code is built once
 * and cached in a static field shared by every instance.
 */
package jetbrains.mps.wiki.runtime.higlighter.java;

import java.util.regex.Pattern;

public class JavaHighlighter extends LanguageHighlighter {
  private static String sample;
  /**
   * Decimal also matches the leading 0 of a hex literal. For "0x1F" the hex match starts at the
   * same place but is longer (4 characters against 1), so hex wins.
   */
  private static Pattern DECIMAL_NUMBER_PATTERN = Pattern.compile("\\d+");
  private static Pattern OCTAL_NUMBER_PATTERN = Pattern.compile("0[0-7]+");
  private static Pattern HEX_NUMBER_PATTERN = Pattern.compile("0x[0-9A-Fa-f]+");
  /**
   * The closing quote must follow a non-backslash character (or the opening quote) and an even run
   * of backslashes, so an escaped quote such as \" does not end the string and "" is one string.
   */
  private static Pattern STRING_PATTERN = Pattern.compile("\"(?:.*?[^\\\\])??(?:[\\\\][\\\\])*\"");
  private static Pattern BLOCK_COMMENT_PATTERN = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
  /**
   * MULTILINE makes $ match at every line end, so the lazy match stops at the end of the line
   * where the comment begins.
   */
  private static Pattern LINE_COMMENT_PATTERN = Pattern.compile("//.*?$", Pattern.MULTILINE);

  public JavaHighlighter() {
    addKeyWord("abstract");
    addKeyWord("assert");
    addKeyWord("boolean");
    addKeyWord("break");
    addKeyWord("byte");
    addKeyWord("case");
    addKeyWord("catch");
    addKeyWord("char");
    addKeyWord("class");
    addKeyWord("const");
    addKeyWord("continue");
    addKeyWord("default");
    addKeyWord("do");
    addKeyWord("double");
    addKeyWord("else");
    addKeyWord("enum");
    addKeyWord("extends");
    addKeyWord("final");
    addKeyWord("finally");
    addKeyWord("float");
    addKeyWord("for");
    addKeyWord("goto");
    addKeyWord("if");
    addKeyWord("implements");
    addKeyWord("import");
    addKeyWord("instanceof");
    addKeyWord("int");
    addKeyWord("interface");
    addKeyWord("long");
    addKeyWord("native");
    addKeyWord("new");
    addKeyWord("package");
    addKeyWord("private");
    addKeyWord("protected");
    addKeyWord("public");
    addKeyWord("return");
    addKeyWord("short");
    addKeyWord("static");
    addKeyWord("strictfp");
    addKeyWord("super");
    addKeyWord("switch");
    addKeyWord("synchronized");
    addKeyWord("this");
    addKeyWord("throw");
    addKeyWord("throws");
    addKeyWord("transient");
    addKeyWord("try");
    addKeyWord("void");
    addKeyWord("volatile");
    addKeyWord("while");
    // For "017" the decimal and octal patterns both match 3 characters from the same start. On
    // that tie the decimal pattern is kept because it was registered first, and both yield the
    // NUMBER class.
    add(DECIMAL_NUMBER_PATTERN, NUMBER);
    add(OCTAL_NUMBER_PATTERN, NUMBER);
    add(HEX_NUMBER_PATTERN, NUMBER);
    add(STRING_PATTERN, STRING);
    add(BLOCK_COMMENT_PATTERN, COMMENT);
    add(LINE_COMMENT_PATTERN, COMMENT);
  }

  @Override
  public String getLanguage() {
    return "java";
  }

  @Override
  protected String getSampleCode() {
    // The string is built lazily on the first call and stored in the static field, so later calls
    // and other instances reuse it.
    if (sample == null) {
      StringBuilder builder = new StringBuilder();
      builder.append("// Some java code\n");
      builder.append("for (int i = 0; i < 10; i++) {\n");
      builder.append("  System.out.println(\"Hello, \\\"World\\\"\");\n");
      builder.append("  /* with multiline\n");
      builder.append("     comments */\n");
      builder.append("}\n");
      sample = builder.toString();
    }
    return sample;
  }
}
