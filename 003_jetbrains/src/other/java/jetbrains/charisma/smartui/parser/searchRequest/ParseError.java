/*
 * Serializable parse error holding a message and the start and end offsets it covers, reported
 * with the ERROR suggestion type.
 */
package jetbrains.charisma.smartui.parser.searchRequest;

import com.jetbrains.teamsys.database.Entity;

import java.io.Serializable;

import jetbrains.charisma.smartui.parser.parseTreeNode.ParseTreeNode;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.mps.webr.htmlComponent.bl.Range;

public class ParseError implements Serializable, Range {
  protected String message;
  private int start;
  private int end;

  public ParseError(String message, int start, int end) {
    this.message = message;
    this.start = start;
    this.end = end;
  }

  /**
   * The project argument is not used; the stored message is returned as is.
   */
  public String getMessage(Entity project) {
    return message;
  }

  public int getStart() {
    return start;
  }

  public int getEnd() {
    return end;
  }

  public int getType() {
    return SuggestionType.ERROR.type;
  }

  /**
   * Returns null rather than an empty sequence.
   */
  public Iterable<ParseTreeNode> getParseTreeNodes() {
    return null;
  }
}
