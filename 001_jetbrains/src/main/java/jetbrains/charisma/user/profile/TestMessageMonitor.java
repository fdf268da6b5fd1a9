/*
 * Tracks, per instance, whether a mail test and a Jabber test are running and which address each
 * one targets. The on and off methods only flip the flags, and the address setters are separate,
 * so callers must set both the target and the flag themselves.
 */
package jetbrains.charisma.user.profile;

public class TestMessageMonitor {

  /**
   * Both flags start false.
   */
  private boolean mailTestInProgress = false;
  private boolean jabberTestInProgress = false;
  private String testMail;
  private String testJabberAccount;

  public boolean isMailTestInProgress() {
    return mailTestInProgress;
  }

  public boolean isJabberTestInProgress() {
    return jabberTestInProgress;
  }

  public void mailTestOn() {
    this.mailTestInProgress = true;
  }

  public void mailTestOff() {
    this.mailTestInProgress = false;
  }

  public void jabberTestOn() {
    this.jabberTestInProgress = true;
  }

  public void jabberTestOff() {
    this.jabberTestInProgress = false;
  }

  public String getTestMail() {
    return testMail;
  }

  public void setTestMail(String testMail) {
    this.testMail = testMail;
  }

  public String getTestJabberAccount() {
    return testJabberAccount;
  }

  public void setTestJabberAccount(String testJabberAccount) {
    this.testJabberAccount = testJabberAccount;
  }
}
