package jetbrains.charisma.smartui.commands;

import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.htmlComponent.bl.Range;

/**
 * Type codes a cell can report through getType.
 */
public interface ICell extends Range {
  public static final int NORMAL_TYPE = 2;
  public static final int ERROR_TYPE = 3;
  public static final int SPACE_TYPE = 4;
  public static final int INSUFFIENT_PERMISSIONS_TYPE = 5;

  boolean containsPos(int pos);

  ICommand getCommand();

  void setCommand(ICommand command);

  Iterable<SuggestItem> getSuggestions(int pos);

  String getDebugDescription();

  @Override
  int getType();

  String getText();

  boolean isError();

  int getStartToken();

  /**
   * The style the command text under the cell is shown in; empty for none.
   */
  String getUnderlineStyle();

}
