/*
 * A token cell for whitespace, spanning exactly the one token index it is given as both start and
 * stop.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;

/**
 * Marks a space so the command parser's cell list covers every token.
 */
public class SpaceCell extends AbstractTokensCell{

  public SpaceCell(final int spaceNum, final CommandType type, final BaseField category) {
    super(spaceNum, spaceNum, type, category);
  }

  @Override
  public String getDebugDescription() {
    return "space";
  }

  // cell type code for whitespace
  public int getType() {
    return SPACE_TYPE;
  }
}
