/*
 * Defines the persistent enum for log message severity, with ERROR, INFO and WARNING. Each
 * constant's update hook writes a lowercase type key onto its entity. getCSSClass maps a severity
 * entity to a styling class. run() registers the class and its constants under "MessageSeverity",
 * and getDisplayName returns the constant name.
 */
package jetbrains.youtrack.jetpass.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MessageSeverityImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MessageSeverity";

  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{ERROR, INFO, WARNING};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  };

  public static final EnumConst ERROR = new EnumConst("ERROR", "MessageSeverity", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor("error", entity);
    }
  };

  public static final EnumConst INFO = new EnumConst("INFO", "MessageSeverity", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor("info", entity);
    }
  };

  public static final EnumConst WARNING = new EnumConst("WARNING", "MessageSeverity", __CONTAINER__) {
    public final void update(final Entity entity) {
      updateConstructor("warning", entity);
    }
  };

  public void run() {
    // Registering here lets getPersistentClassInstance and the enum lookups find this type by
    // name.
    DnqUtils.setPersistentClassInstance(MessageSeverityImpl.__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(MessageSeverityImpl.__ENTITY_TYPE__, __CONTAINER__);
  }

  private static final String __CLASS_SIMPLE_NAME__al7pxe_ = "MessageSeverity";

  /**
   * Compares against the stored constant entities. ERROR and WARNING each get their own class,
   * while INFO and any other entity get an empty string, so no extra styling is applied.
   */
  public String getCSSClass(final Entity entity) {
    if (EntityOperations.equals(entity, ERROR.get())) {
      return "jetpass-msg-error";
    }
    if (EntityOperations.equals(entity, WARNING.get())) {
      return "jetpass-msg-warning";
    }
    return "";
  }

  /**
   * The display name is the enum constant name such as "ERROR", not the lowercase type key.
   */
  public String getDisplayName(final Entity entity) {
    super.getDisplayName(entity);
    return PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }

  /**
   * Shared update hook that stores the lowercase key in the type property, so WARNING writes
   * "warning".
   */
  private static void updateConstructor(final String type, final Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "type", type, String.class);
  }
}
