/*
 * Persists password-restore tokens and mails restore instructions. The static constructor fetches
 * the instance registered under "PasswordRestoreToken" (run stores it), so run must have been
 * called first. The new token entity is linked to a user and expires 30 minutes after creation. It
 * carries a random 16-character hexadecimal key and, when a servlet request is present, the
 * requester's address. sendPasswordRestoreInstructions then renders
 * RestorePasswordLetter_HtmlTemplateComponent for that entity and sends it to the user's email.
 */
package jetbrains.charisma.user.password;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.notifications.runtime.spring.MailMessageBuilder;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.Period;
import org.springframework.mail.SimpleMailMessage;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;

public class PasswordRestoreTokenImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "PasswordRestoreToken";

  private static final int ID_LENGTH = 16;
  /**
   * Expiry is creation time plus this period, e.g. a token created at 10:00 gets expirationTime
   * 10:30; the letter prints this stored value.
   */
  private static final Period EXPIRATION_PERIOD = Period.minutes(30);

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Entity user, final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);

    DirectedAssociationSemantics.setToOne(entity, "user", user);

    PrimitiveAssociationSemantics.set(entity, "expirationTime", DateTimeArithmetics.plus(Long.valueOf(System.currentTimeMillis()), EXPIRATION_PERIOD));
    PrimitiveAssociationSemantics.set(entity, "token", PasswordRestoreTokenImpl.generateKey(), String.class);
    // When no request is available the ip attribute stays unset, and the letter then picks its
    // wording without an address.
    HttpServletRequest request = BaseApplication.getRequest();
    if (request != null) {
      PrimitiveAssociationSemantics.set(entity, "ip", request.getRemoteAddr(), String.class);
    }
    return entity;
  }

  public void sendPasswordRestoreInstructions(final Entity entity) {
    // Mail goes out only when the linked user has a non-null, non-empty email; otherwise the
    // method returns without doing anything.
    if (PasswordRestoreTokenImpl.isNotEmpty((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "user"), "email", String.class, null))) {
      MailMessageBuilder builder = new MailMessageBuilder();
      builder.setService((MailingService) ServiceLocator.getBean("mailingService"));
      // The sender address comes from the templateMessage bean, and the display name is the
      // application name.
      builder.setFrom(((SimpleMailMessage) ServiceLocator.getBean("templateMessage")).getFrom(), ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName());
      builder.addTo((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "user"), "email", String.class, null), ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "user"), "User")).getVisibleName(AssociationSemantics.getToOne(entity, "user")));
      builder.setSubject(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("PasswordRestoreToken.{YouTrack}_Restore_Password_Instructions", new Object[]{((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName()}));
      // The body is rendered from the letter component bound to this same token entity, so its
      // link and expiry text match the stored token.
      String __body__ = new RestorePasswordLetter_HtmlTemplateComponent(new HashMap()).append$Token(entity).asString();
      builder.setText(__body__, true);
      builder.send();
    }
  }

  public static Entity constructor(final Entity user) {
    return ((PasswordRestoreTokenImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, __ENTITY_TYPE__);
  }

  private static String generateKey() {
    return PasswordRestoreTokenImpl.generateKey(ID_LENGTH);
  }

  // Builds a random lowercase hexadecimal string of the given length.
  public static String generateKey(final int len) {
    // Each character comes from nextInt(16), giving 0 to 15. Values 0–9 become '0'–'9' and 10–15
    // become 'a'–'f'; e.g. 11 gives 11-10=1, then 'a'+1='b'. A length of 0 yields "", and a
    // negative length throws from the StringBuilder constructor.
    final Random random = new SecureRandom();
    StringBuilder builder = new StringBuilder(len);
    for (int i = 0; i < len; i++) {
      char c = (char) random.nextInt(16);
      if (c < 10) {
        c += '0';
      } else {
        c -= 10;
        c += 'a';
      }
      builder.append(c);
    }
    return builder.toString();
  }

  public static boolean isNotEmpty(String value) {
    // Both null and "" count as empty.
    return value != null && value.length() > 0;
  }


}
