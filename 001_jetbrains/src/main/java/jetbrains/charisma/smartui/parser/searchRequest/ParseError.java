/*
 * Holds a parse error message as a serializable value; getMessage ignores its context and returns
 * the stored text, and getParseTreeNodes returns null.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import java.io.Serializable;

import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.persistent.Context;

public class ParseError implements Serializable {
  protected String message;

  public ParseError(String message) {
    this.message = message;
  }

  public String getMessage(Context context) {
    return message;
  }

  public Iterable<ParseTreeNode> getParseTreeNodes() {
    return null;
  }
}
