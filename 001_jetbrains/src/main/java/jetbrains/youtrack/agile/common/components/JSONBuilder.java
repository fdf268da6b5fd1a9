/*
 * Streams JSON text straight into a template builder context through chained calls. It keeps a
 * stack of pending closing brackets and a parallel stack of first-member flags. Callers open
 * containers with obj or arr, write name-value pairs or array values, and close each container
 * with end, innermost first. For example, obj().name("a").value(1).name("b").value(true).end()
 * writes {"a": 1, "b": true}.
 */
package jetbrains.youtrack.agile.common.components;

import java.util.ArrayList;
import java.util.List;

import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import jetbrains.mps.webr.stateless.template.runtime.TemplateBuilderContext;

public class JSONBuilder {
  private TemplateBuilderContext builderContext;
  /**
   * Closing bracket for each open container, with the innermost container last.
   */
  private List<String> closeChar = ListSequence.fromList(new ArrayList<String>());
  /**
   * For each open container, true until its first member is written; kept at the same depth as
   * closeChar.
   */
  private List<Boolean> isFirst = ListSequence.fromList(new ArrayList<Boolean>());
  /**
   * True right after name, so the value or container that follows gets no comma.
   */
  private boolean valueExpected = false;
  public JSONBuilder(TemplateBuilderContext builderContext) {
    this.builderContext = builderContext;
  }
  public JSONBuilder arr() {
    commaIfRequired();
    builderContext.append("[");
    ListSequence.fromList(closeChar).addElement("]");
    ListSequence.fromList(isFirst).addElement(true);
    valueExpected = false;
    return this;
  }
  public JSONBuilder obj() {
    commaIfRequired();
    builderContext.append("{");
    ListSequence.fromList(closeChar).addElement("}");
    ListSequence.fromList(isFirst).addElement(true);
    valueExpected = false;
    return this;
  }
  public JSONBuilder end() {
    // Pops both stacks together, so each end must match one earlier obj or arr.
    builderContext.append(ListSequence.fromList(closeChar).removeLastElement());
    ListSequence.fromList(isFirst).removeLastElement();
    valueExpected = false;
    return this;
  }
  /**
   * Outside any container nothing is written. Inside one, the first member only clears the flag,
   * and every later member is preceded by ", ".
   */
  private void commaIfRequired() {
    if (ListSequence.fromList(isFirst).isNotEmpty() && !(valueExpected)) {
      if (ListSequence.fromList(isFirst).last()) {
        ListSequence.fromList(isFirst).setElement(ListSequence.fromList(isFirst).count() - 1, false);
      } else {
        builderContext.append(", ");
      }
    }
  }
  public JSONBuilder name(String name) {
    commaIfRequired();
    builderContext.append("\"");
    builderContext.append(JsStringUtil.stringLiteral(name));
    builderContext.append("\": ");
    valueExpected = true;
    return this;
  }
  /**
   * value methods write the separator an array element needs.
   */
  public JSONBuilder value(String value) {
    commaIfRequired();
    if (value != null) {
      builderContext.append("\"");
      builderContext.append(JsStringUtil.stringLiteral(value));
      builderContext.append("\"");
    } else {
      builderContext.append("null");
    }
    valueExpected = false;
    return this;
  }
  public JSONBuilder value(int value) {
    commaIfRequired();
    builderContext.append(String.valueOf(value));
    valueExpected = false;
    return this;
  }
  public JSONBuilder value(boolean value) {
    commaIfRequired();
    builderContext.append(String.valueOf(value));
    valueExpected = false;
    return this;
  }
  /**
   * Clears the pending-name state when a value was written to the context directly, so the next
   * member gets a comma.
   */
  public JSONBuilder endValue() {
    valueExpected = false;
    return this;
  }
}
