/*
 * Base for one numbered data migration. A subclass supplies the work in executeImpl, and the
 * number, signature and title identify it to the migrations container, which orders, filters and
 * records migrations by number and signature. A subclass can turn the enabled flag off so that the
 * container skips it.
 */
package jetbrains.teamsys.dnq.runtime.migration;

import java.text.DecimalFormat;

public abstract class AbstractMigration {

  private int number;
  private String signature;
  private String title;
  private boolean enabled = true;

  public AbstractMigration(int number, String signature, String title) {
    this.number = number;
    this.signature = signature;
    this.title = title;
  }

  public void execute() {
    executeImpl();
  }

  protected abstract void executeImpl();

  public int getNumber() {
    return number;
  }

  public String getSignature() {
    return signature;
  }

  public String getTitle() {
    return title;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String numberAsString() {
    // Pads to at least three digits, so 7 becomes "007" while 1234 stays "1234".
    final DecimalFormat f = new DecimalFormat("000");
    return f.format(number);
  }

  public String titleAsString() {
    return (title == null ? "-" : title);
  }

  public String toString() {
    return "migration #" + numberAsString() + " [" + signature + "] '" + titleAsString() + "'";
  }

  protected void setNumber(int number) {
    this.number = number;
  }

  protected void setSignature(String signature) {
    this.signature = signature;
  }

  protected void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

}
