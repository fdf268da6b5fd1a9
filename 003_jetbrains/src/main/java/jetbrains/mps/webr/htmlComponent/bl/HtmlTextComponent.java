/*
 * Builds server responses that make a browser-side text component underline ranges, show a
 * suggestion list, show or clear a highlight message, or take focus. Each static method returns
 * null when the component id is null. Otherwise it wraps an anonymous CommandScriptor with
 * CommandResponseAction.create(..., false), so no text is written until generateScript is called
 * with a TBuilderContext. Every script is an "execute" command with its JavaScript inside a CDATA
 * section. The script looks up the element by "id_" plus the escaped id and calls one method on
 * it. Quoted string arguments go through BaseHtmlStringUtil.stringLiteral, while numbers and
 * booleans are written bare.
 */
package jetbrains.mps.webr.htmlComponent.bl;

import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.StyleRange;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.base.SuggestItemSeparator;

import org.apache.commons.lang.StringUtils;

import webr.framework.runtime.response.CommandResponseAction;
import webr.framework.runtime.response.CommandScriptor;
import webr.framework.runtime.response.JsCommandResponse;
import webr.framework.textBuilder.TBuilderContext;

public class HtmlTextComponent {
  /**
   * Emits underline("query", [{start, end, type}, ...], offset). For example, ranges (2,5,type 1)
   * and (7,9,type 0) with offset 0 give underline("q", [{start: 2, end: 5, type: 1},{start: 7,
   * end: 9, type: 0}], 0);. Null ranges give an empty array [].
   */
  public static JsCommandResponse underline(final String component, final String query, final Iterable<Range> ranges, final int optinalLeftOffset) {
    // The check runs before any scriptor is created, so a null id yields a null response rather
    // than a script with an empty id.
    if (component == null) {
      return null;
    }
    // The anonymous scriptor captures the final parameters; the script is produced from them only
    // when generateScript runs.
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        // The CDATA section lets the JavaScript hold quotes, brackets and angle characters without
        // being read as markup; the matching "]]></command>" at the end closes both the section
        // and the command.
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        // The element id is built in the client script as "id_" + "<escaped component>", so the
        // component value must be the id without the "id_" prefix.
        builderContext.append("document.getElementById(\"id_\" + \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").underline(");

        builderContext.append("\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(query));
        builderContext.append("\"");
        builderContext.append(", ");
        builderContext.append("[");
        // The flag puts a comma before every range except the first, so the array never gets a
        // leading or trailing comma.
        boolean first = true;
        if (ranges != null) {
          for (Range range : Sequence.fromIterable(ranges)) {
            int start = range.getStart();
            int end = range.getEnd();
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{start: ");
            builderContext.append(String.valueOf(start));
            builderContext.append(", end: ");
            builderContext.append(String.valueOf(end));
            builderContext.append(", type: ");
            builderContext.append(String.valueOf(range.getType()));
            builderContext.append("}");
          }
        }
        builderContext.append("]");
        builderContext.append(", ");
        // The offset is always written as a plain integer, even when callers pass zero.
        builderContext.append(String.valueOf(optinalLeftOffset));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Calls the same client underline method as underline(), but each object carries styleClass and
   * title strings instead of a numeric type.
   */
  public static JsCommandResponse styledUnderline(final String component, final String query, final Iterable<StyleRange> ranges, final int optinalLeftOffset) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("document.getElementById(\"id_\" + \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").underline(");

        builderContext.append("\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(query));
        builderContext.append("\"");
        builderContext.append(", ");
        builderContext.append("[");
        boolean first = true;
        if (ranges != null) {
          for (StyleRange range : Sequence.fromIterable(ranges)) {
            int start = range.getStartOffset();
            // StyleRange supplies a start and a length, so the end is derived: startOffset 4 with
            // length 3 gives {start: 4, end: 7, ...}.
            int end = range.getStartOffset() + range.getLength();
            String styleClass = range.getStyleClass();
            // A null or empty title becomes "", so the title key always holds a quoted string;
            // styleClass has no such substitution and goes to stringLiteral as returned.
            String title = (StringUtils.isNotEmpty(range.getTitle()) ? range.getTitle() : "");
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            builderContext.append("{start: ");
            builderContext.append(String.valueOf(start));
            builderContext.append(", end: ");
            builderContext.append(String.valueOf(end));
            builderContext.append(", styleClass: ");
            builderContext.append("\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(styleClass));
            builderContext.append("\"");
            builderContext.append(", title: ");
            builderContext.append("\"");
            builderContext.append(BaseHtmlStringUtil.stringLiteral(title));
            builderContext.append("\"");
            builderContext.append("}");
          }
        }
        builderContext.append("]");
        builderContext.append(", ");
        builderContext.append(String.valueOf(optinalLeftOffset));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Emits suggest({query: "...", caret: N, items: [...]}) with a single object argument. A null
   * suggestions iterable gives items: [].
   */
  public static JsCommandResponse suggest(final String component, final String query, final int caret, final Iterable<SuggestItem> suggestions) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("document.getElementById(\"id_\" + \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").suggest(");

        builderContext.append("{query: ");
        builderContext.append("\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(query));
        builderContext.append("\"");
        builderContext.append(", ");
        builderContext.append("caret: ");
        builderContext.append(String.valueOf(caret));
        builderContext.append(", ");
        builderContext.append("items: ");
        builderContext.append("[");
        boolean first = true;
        if (suggestions != null) {
          for (SuggestItem suggestItem : Sequence.fromIterable(suggestions)) {
            if (!(first)) {
              builderContext.append(",");
            } else {
              first = false;
            }
            // each item is written as a compact object with short keys read by the client script
            builderContext.append("{");
            // A separator item writes only sep: true and its description d; none of the option,
            // type or range keys follow.
            if (suggestItem instanceof SuggestItemSeparator) {
              builderContext.append("sep: true,");
              builderContext.append("d:");
              builderContext.append("\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(suggestItem.getDescription()));
              builderContext.append("\"");
            } else {
              // A normal item writes, in order, o, d, optional hd, t, optional pre and suf, then
              // cp, cs, ce, ms and me. Every key but me ends with a comma, so the object closes
              // with no trailing comma.
              builderContext.append("o:");
              builderContext.append("\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(suggestItem.getOption()));
              builderContext.append("\"");
              builderContext.append(",");
              builderContext.append("d:");
              builderContext.append("\"");
              builderContext.append(BaseHtmlStringUtil.stringLiteral(suggestItem.getDescription()));
              builderContext.append("\"");
              builderContext.append(",");
              // hd:true appears only when the description is HTML; when it is absent, the client
              // sees no hd key at all.
              if (suggestItem.isHtmlDescription()) {
                builderContext.append("hd:true,");
              }

              builderContext.append("t:");
              // The suggestion type is appended without quotes or escaping, unlike the string
              // fields around it.
              builderContext.append(suggestItem.getSuggestionType());
              builderContext.append(",");
              // Prefix and suffix keys are written only for non-null, non-empty values, so the
              // client must treat a missing pre or suf as none.
              if (StringUtils.isNotEmpty(suggestItem.getPrefix())) {
                builderContext.append("pre:");
                builderContext.append("\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(suggestItem.getPrefix()));
                builderContext.append("\"");
                builderContext.append(",");
              }

              if (StringUtils.isNotEmpty(suggestItem.getSuffix())) {
                builderContext.append("suf:");
                builderContext.append("\"");
                builderContext.append(BaseHtmlStringUtil.stringLiteral(suggestItem.getSuffix()));
                builderContext.append("\"");
                builderContext.append(",");
              }

              // Caret position, completion start and end, and matching start and end are appended
              // unquoted, as numbers.
              builderContext.append("cp:");
              builderContext.append(suggestItem.getCaretPosition());
              builderContext.append(",");
              builderContext.append("cs:");
              builderContext.append(suggestItem.getCompletionStart());
              builderContext.append(",");
              builderContext.append("ce:");
              builderContext.append(suggestItem.getCompletionEnd());
              builderContext.append(",");
              builderContext.append("ms:");
              builderContext.append(suggestItem.getMatchingStart());
              builderContext.append(",");
              builderContext.append("me:");
              builderContext.append(suggestItem.getMatchingEnd());
            }
            // Each item object ends with a newline, and the next item's comma comes before it, so
            // items read {...}\n,{...}\n.
            builderContext.append("}\n");
          }
        }
        builderContext.append("]");
        builderContext.append("}");
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Short form of highlight: passes only the escaped message, as a single string argument.
   */
  public static JsCommandResponse highlight(final String component, final String message) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("document.getElementById(\"id_\" + \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").highlight(");

        builderContext.append("\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(message));
        builderContext.append("\"");
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Long form: writes highlight("msg", null, dismissOnChange, focus), with a literal null in the
   * second position. For example, dismissOnChange true and focus false give highlight("msg", null,
   * true, false);.
   */
  public static JsCommandResponse highlight(final String component, final String message, final boolean dismissOnChange, final boolean focus) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("document.getElementById(\"id_\" + \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").highlight(");

        builderContext.append("\"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(message));
        builderContext.append("\"");
        builderContext.append(", ");
        builderContext.append("null");
        builderContext.append(", ");
        builderContext.append(Boolean.toString(dismissOnChange));
        builderContext.append(", ");
        builderContext.append(Boolean.toString(focus));
        builderContext.append(");");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Calls unHighlight() with no arguments on the element; there is no message to escape.
   */
  public static JsCommandResponse unHighlight(final String component) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("document.getElementById(\"id_\" + \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").unHighlight();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }

  /**
   * Calls focus() on the element, the same call shape as unHighlight.
   */
  public static JsCommandResponse focus(final String component) {
    if (component == null) {
      return null;
    }
    return CommandResponseAction.create(new CommandScriptor() {
      public void generateScript(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append("<command type=\"execute\"><![CDATA[");
        builderContext.appendNewLine();
        builderContext.appendIndent();
        builderContext.append("document.getElementById(\"id_\" + \"");
        builderContext.append(BaseHtmlStringUtil.stringLiteral(component));
        builderContext.append("\").focus();");
        builderContext.appendNewLine();
        builderContext.appendNewLine();
        builderContext.append("]]></command>");
        builderContext.appendNewLine();
      }
    }, false);
  }
}
