/*
 * Registers the Issue to TicketSharingInfo association when the application starts; stop does
 * nothing.
 */
package jetbrains.youtrack.integration.zendesk.persistence;

import jetbrains.charisma.plugins.AppLifecycleListener;

public class ZendeskAppLifecycleListener implements AppLifecycleListener {
  public void stop() {
  }

  public void start() {
    TicketSharingInfoImpl.registerIssueAssociation();
  }
}
