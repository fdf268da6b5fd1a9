/*
 * Scans a stack trace one line per scan call and classifies each line as a Java frame, a .NET
 * frame or an exception line; the java and net flags choose which frame forms are tried. Matched
 * parts go into spans or bold tags, and leading whitespace becomes non-breaking spaces so the
 * indentation survives in HTML.
 */
package jetbrains.mps.webr.wiki.processor.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders a Java and/or .NET stack trace line by line: exception classes in bold, "Caused by:"
 * marked, and the method and source position of each frame in their own spans. Other text is
 * escaped.
 */
public abstract class StackTraceMarkup extends TextScanProcessor {
  private static final Pattern JAVA_FRAME = Pattern.compile("(\\s*)at ([\\w$.<>]+)\\((.*)\\)\\s*");
  private static final Pattern NET_FRAME = Pattern.compile("(\\s*)at (.+?) in (.+):line (\\d+)\\s*");
  private static final Pattern EXCEPTION = Pattern.compile("(\\s*)(Caused by: )?([\\w$]+(?:\\.[\\w$]+)+)(:.*)?");
  private final boolean java;
  private final boolean net;

  protected StackTraceMarkup(String input, boolean java, boolean net) {
    super(input);
    this.java = java;
    this.net = net;
  }

  protected int scan(int at) {
    // The line runs to the next '\n' or to the end of the input. The return value end + 1 skips
    // the break; on the last line it is one past the length.
    int end = input.indexOf('\n', at);
    if (end < 0) {
      end = input.length();
    }
    String line = input.substring(at, end);
    Matcher m;
    // "\tat a.B.c(B.java:5)" gives four &nbsp; and "at ", then a.B.c in the stack-element span and
    // B.java:5 in the stack-path span.
    if (java && (m = JAVA_FRAME.matcher(line)).matches()) {
      indent(m.group(1));
      builderContext.append("at <span class=\"stack-element\">" + WebrWikiMarkup.escape(m.group(2)) + "</span>(<span class=\"stack-path\">" + WebrWikiMarkup.escape(m.group(3)) + "</span>)");
    } else if (net && (m = NET_FRAME.matcher(line)).matches()) {
      indent(m.group(1));
      builderContext.append("at <span class=\"stack-element\">" + WebrWikiMarkup.escape(m.group(2)) + "</span> in <span class=\"stack-path\">" + WebrWikiMarkup.escape(m.group(3)) + ":line " + m.group(4) + "</span>");
    } else if ((m = EXCEPTION.matcher(line)).matches()) {
      indent(m.group(1));
      if (m.group(2) != null) {
        builderContext.append("<b>Caused by:</b> ");
      }
      // The class name can only hold word characters, dots and "$", so it is written unescaped.
      builderContext.append("<b>" + m.group(3) + "</b>");
      if (m.group(4) != null) {
        builderContext.append(WebrWikiMarkup.escape(m.group(4)));
      }
    } else {
      for (int i = at; i < end; ) {
        i = appendEscaped(i);
      }
    }
    // A line break is written only between lines, never after the last one.
    if (end < input.length()) {
      MarkupClass.newLine(builderContext, false, false);
    }
    return end + 1;
  }

  private void indent(String whitespace) {
    for (int i = 0; i < whitespace.length(); i++) {
      // A tab becomes four &nbsp;, and any other whitespace character becomes one.
      builderContext.append(whitespace.charAt(i) == '\t' ? "&nbsp;&nbsp;&nbsp;&nbsp;" : "&nbsp;");
    }
  }
}
