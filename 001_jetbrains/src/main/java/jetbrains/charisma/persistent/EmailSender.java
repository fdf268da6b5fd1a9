/*
 * Sends mail either to a given user or to administrators, with type, priority and expiry options
 * on the admin form.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.entitystore.Entity;

public interface EmailSender {

  public void sendMail(Entity user, final String subject, final String body, final String type, final String from, final String cc, final String bcc);

  public void sendAdminMail(String subject, String body, Entity newUser, String type, int priority, Long expires);
}
