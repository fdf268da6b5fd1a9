/*
 * Builds a chain of JavaScript method calls as a linked list in which each node points back to the
 * call before it. build recurses to the head first, so calls print in the order they were chained;
 * for example, a(1) then b('x') prints .a(1).b('x').
 */
package jetbrains.mps.webr.extjs21.runtime;

import jetbrains.mps.webr.javascript.runtime.escape.JsStringUtil;
import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class ExtMethodCallBuilder {
  private String methodName;
  private Object[] methodParams;
  /**
   * The earlier call in the chain, or null for the first call.
   */
  private ExtMethodCallBuilder prev;

  public ExtMethodCallBuilder(String methodName, Object[] methodParams, ExtMethodCallBuilder prev) {
    this.methodName = methodName;
    this.methodParams = methodParams;
    this.prev= prev;
  }

  public ExtMethodCallBuilder(String methodName, Object[] methodParams) {
    this(methodName, methodParams, null);
  }

  public void build(TBuilderContext builderContext) {
    if (prev != null) prev.build(builderContext);
    builderContext.append(".");
    builderContext.append(methodName);
    builderContext.append("(");
    // methodParams must be non-null; an empty array prints ().
    for (int i = 0; i < methodParams.length; i++) {
      Object p = methodParams[i];
      if (i > 0)
        builderContext.append(",");
      // Strings are quoted and JavaScript-escaped; other values are escaped and written bare.
      if (p instanceof String) {
        builderContext.append("'");
        builderContext.append(JsStringUtil.stringLiteral((String) p));
        builderContext.append("'");
      } else {
        builderContext.append(HtmlStringUtil.html(p));
      }
    }
    builderContext.append(")");
  }
}
