/*
 * Persistent enumeration of mail send protocols with three constants: SMTP, SMTPS and SMTP_TLS.
 * run() registers both the class instance and the enum container with DnqUtils. Each constant's
 * update fills the entity's name and value through updateConstructor. fromString looks a stored
 * constant up by value, and processProps adjusts JavaMail properties for the chosen protocol.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Properties;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MailSendProtocolImpl extends BasePersistentClassImpl  {
  private static String __ENTITY_TYPE__ = "MailSendProtocol";
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  public static final String SMTP_PROTOCOL = "smtp";

  /**
   * Only SMTP_TLS adds anything: it sets mail.smtp.starttls.enable to true. SMTP and SMTPS leave
   * the properties unchanged.
   */
  public void processProps(Properties props, Entity cur) {
    if (EntityOperations.equals(cur, SMTP_TLS.get())) {
      props.put("mail.smtp.starttls.enable", true);
    }
  }

  public String getDisplayName(Entity cur) {
    super.getDisplayName(cur);
    // The display name is the enum constant name, such as "SMTP_TLS", not the human-readable name
    // stored by updateConstructor.
    return (String) PrimitiveAssociationSemantics.get(cur, "__ENUM_CONST_NAME__", String.class, null);
  }

  private static void updateConstructor(String name, String value, Entity instance) {
    PrimitiveAssociationSemantics.set(instance, "name", name, String.class);
    PrimitiveAssociationSemantics.set(instance, "value", value, String.class);
  }

  /**
   * Scans all stored constants and returns the first whose value matches case-insensitively.
   * "smtp" is passed as the default for a missing value. SMTP and SMTP_TLS both store "smtp", so a
   * lookup of "smtp" gives whichever of the two the query yields first.
   */
  public static Entity fromString(final String value) {
    return QueryOperations.getFirst(Sequence.fromIterable(((Iterable<Entity>) QueryOperations.queryGetAll(__ENTITY_TYPE__))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity p) {
        return ((String) PrimitiveAssociationSemantics.get(p, "value", String.class, "smtp")).equalsIgnoreCase(value);
      }
    }));
  }
  private static final String __CLASS_SIMPLE_NAME__2985i3_ = "MailSendProtocol";

  /**
   * getAll lists the three constants in declaration order. The container references no other enums
   * and has no static variables to initialize.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{SMTP, SMTPS, SMTP_TLS};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  };
  public static final EnumConst SMTP = new EnumConst("SMTP", "MailSendProtocol", __CONTAINER__) {
    public final void update(Entity it) {
      updateConstructor("SMTP", "smtp", it);
    }
  };
  public static final EnumConst SMTPS = new EnumConst("SMTPS", "MailSendProtocol", __CONTAINER__) {
    public final void update(Entity it) {
      updateConstructor("SMTP+SSL", "smtps", it);
    }
  };
  public static final EnumConst SMTP_TLS = new EnumConst("SMTP_TLS", "MailSendProtocol", __CONTAINER__) {
    public final void update(Entity it) {
      updateConstructor("SMTP+TLS", "smtp", it);
    }
  };
}
