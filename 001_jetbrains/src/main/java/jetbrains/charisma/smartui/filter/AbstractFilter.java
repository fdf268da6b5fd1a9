/*
 * Base of the filter nodes, which render their query text into a shared StringBuilder through
 * append. toString is defined by append, so a node prints as its query text. traverse visits only
 * the node itself here, and nodes that hold others are expected to extend it.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;

/**
 * A node of a parsed legacy query: a text search, the field filters, their OR and the sort. Each
 * node writes its query text through append.
 */
public abstract class AbstractFilter<T> {
  protected AbstractFilter() {
  }

  public abstract void append(StringBuilder builder);

  /**
   * False unless the node holds nothing.
   */
  public boolean isEmpty() {
    return false;
  }

  /**
   * Visits this node, then the nodes it holds.
   */
  public void traverse(_FunctionTypes._void_P1_E0<? super AbstractFilter<T>> visitor) {
    visitor.invoke(this);
  }

  @Override
  public String toString() {
    // A fresh builder is used per call, so toString has no side effects on other output.
    StringBuilder builder = new StringBuilder();
    append(builder);
    return builder.toString();
  }
}
