package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.smartui.keyword.BaseField;

public class UnexpectedCell extends AbstractTokensCell{
  private String whatIsExpected;

  /**
   * Starts as a one-token error cell. The expected-input message is kept separately from the
   * tokens' own text.
   */
  public UnexpectedCell(final int n, final CommandType categoryByElementIndex, final BaseField currentCategory, final String currentText) {
    super(n, n, categoryByElementIndex, currentCategory);
    whatIsExpected = currentText;
  }

  /**
   * Extends the cell by one token to the right, so consecutive unexpected tokens gather into a
   * single error cell.
   */
  void getOneMoreToken() {
    stopToken++;
  }

  @Override
  public String getDebugDescription() {
    return "<" + getText() + ">";
  }

  @Override
  public boolean isError() {
    return true;
  }

  /**
   * The expected text is followed by ": " and the covered token text, if any.
   */
  @Override
  public String getText() {
    StringBuilder  s = new StringBuilder (whatIsExpected);

    String t = super.getText();
    if(t !=null && t.length() >0) {
      s.append(": ").append(t);
    }
    return s.toString();
  }
}
