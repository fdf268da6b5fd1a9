/*
 * Creates password-restore token entities that tie a user to a random 16-character hexadecimal
 * token and an expiry time 30 minutes ahead, tests whether a token has expired, and emails the
 * user a restore letter. `constructor` fills in the entity. `sendPasswordRestoreInstructions`
 * renders `RestorePasswordLetter_HtmlTemplateComponent` with the token entity bound under "token"
 * and sends it through the "mailingService" bean. `run` registers this instance as the persistent
 * class for "PasswordRestoreToken", which is how `DnqUtils` lookups by that name find it.
 */
package jetbrains.charisma.user.password;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.webr.notifications.runtime.MapEntry;
import jetbrains.mps.webr.notifications.runtime.NotificationTemplateCallHandler;
import jetbrains.mps.webr.notifications.runtime.spring.MailingService;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeFieldType;
import org.joda.time.Period;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.MimeMessageHelper;

import webr.framework.controller.CentralManager;

public class PasswordRestoreTokenImpl extends BasePersistentClass {
  /**
   * Number of characters in each generated token; each character carries 4 random bits, so 16
   * characters give 64 bits.
   */
  private static int ID_LENGTH = 16;

  /**
   * Added to the creation time to get the stored expirationTime.
   */
  private static Period EXPIRATION_PERIOD = Period.minutes(30);

  public PasswordRestoreTokenImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance("PasswordRestoreToken", this);
  }

  /**
   * Returns true only once the current time is strictly greater ("GT") than the stored
   * expirationTime, so a token checked exactly at its expiry instant is not yet expired.
   */
  public boolean isExpired(final Entity entity) {
    return DateTimeOperations.compare(Long.valueOf(System.currentTimeMillis()), CompareType.valueOf("GT"), (Long)PrimitiveAssociationSemantics.get(entity, "expirationTime", null), DateTimeFieldType.millisOfSecond());
  }

  public void sendPasswordRestoreInstructions(final Entity entity) {
    // When the linked user's email is null or empty, nothing is sent and no error is raised.
    if (!(StringUtils.isEmpty((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "user"), "email", String.class, null)))) {
      try {
        MimeMessageHelper helper = ((MailingService)ServiceLocator.getBean("mailingService")).createMimeMessageHelper();
        Map<String, String> customHeaders = new HashMap<String, String>();
        // Sender address comes from the "templateMessage" bean, and its display name is the
        // application name.
        helper.setFrom(((SimpleMailMessage)ServiceLocator.getBean("templateMessage")).getFrom(), ((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName());
        helper.addTo((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "user"), "email", String.class, null), ((UserImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "user"), "User")).getVisibleName(AssociationSemantics.getToOne(entity, "user")));
        helper.setSubject(((CentralManager)ServiceLocator.getBean("centralManager")).getApplicationName() + ": Restore Password Instructions");
        // The letter template reads the entity from the "token" parameter, so this key must match
        // the one the template uses.
        String __body__ = new NotificationTemplateCallHandler(new RestorePasswordLetter_HtmlTemplateComponent(new HashMap<String, Object>()), new MapEntry("token", entity)).render();
        helper.setText(__body__, true);
        ((MailingService)ServiceLocator.getBean("mailingService")).send(helper, customHeaders);
      } catch (Exception e) {
        // Any failure while building, rendering or sending is rethrown unchecked, so callers see a
        // `RuntimeException` rather than a checked exception.
        throw new RuntimeException("Can't send email", e);
      }
    }
  }

  /**
   * When `_entity` is null, a new "PasswordRestoreToken" is created in the current transient
   * session; otherwise the given entity is reused. In both cases user, expiry and token are
   * overwritten.
   */
  public static Entity constructor(final Entity user, final Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("PasswordRestoreToken");
    } else {
      entity = _entity;
    }
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    // For example, a token created at 12:00 gets an expirationTime of 12:30.
    PrimitiveAssociationSemantics.set(entity, "expirationTime", DateTimeOperations.plus(Long.valueOf(System.currentTimeMillis()), EXPIRATION_PERIOD));
    PrimitiveAssociationSemantics.set(entity, "token", gewnerateId(), String.class);
    return entity;
  }

  /**
   * Draws each character from `SecureRandom` as an uppercase hex digit: r from 0 to 9 maps to
   * '0'..'9', and r from 10 to 15 maps to 'A'..'F'. For example, r=12 gives 'A'+2, which is 'C'.
   */
  private static String gewnerateId() {
    SecureRandom random = new SecureRandom();
    StringBuilder idSb = new StringBuilder(ID_LENGTH);
    for (int i = 0; i < ID_LENGTH; i++) {
      int r = random.nextInt(16);
      char ch;
      if (r < 10) {
        ch = (char) ('0' + r);
      } else {
        ch = (char) ('A' + (r - 10));
      }
      idSb.append(ch);
    }
    return idSb.toString();
  }
}
