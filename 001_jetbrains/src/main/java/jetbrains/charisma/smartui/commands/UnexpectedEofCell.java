/*
 * An error cell for input that ended while something more was expected. It sits just past the last
 * token and pins both its position and its extent to the eof offset.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.mps.parser.runtime.lexer.Word;

public class UnexpectedEofCell extends AbstractTokensCell{
  protected String whatIsExpected;
  protected int eof;

  public UnexpectedEofCell(final int lastToken, final int eof, final CommandType type, final BaseField category, final String whatIsExpected) {
    // The token range starts after lastToken, where no real token exists.
    super(lastToken + 1, lastToken + 1, type, category);
    this.whatIsExpected = whatIsExpected;
    this.eof = eof;
  }

  @Override
  public boolean containsPos(final int pos) {
    // Only the exact end-of-input position counts as inside this cell, replacing the token-range
    // test.
    return pos == eof;
  }

  @Override
  Word findWord(final int pos) {
    return super.findWord(pos);
  }

  @Override
  public String getDebugDescription() {
    return "<" + whatIsExpected + ">";
  }

  @Override
  public boolean isError() {
    return true;
  }

  @Override
  public int getEnd() {
    // Start and end are both eof, so the cell has zero width at the input's end.
    return eof;
  }

  @Override
  public int getStart() {
    return eof;
  }

  @Override
  public String getText() {
    return whatIsExpected;
  }
}
