/*
 * Defines the persistent enum of message severities: ERROR, INFO and WARNING. Each constant's
 * update writes a lowercase type string onto its entity. run registers the class and its enum
 * container under "MessageSeverity". getCSSClass maps a severity entity to a style class name, and
 * getDisplayName returns the stored constant name.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MessageSeverityImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MessageSeverity";
  public final static EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
    public final EnumConst[] getAll() {
      return new EnumConst[]{ERROR, INFO, WARNING};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }

  };
  /**
   * On update the ERROR entity gets type "error"; INFO and WARNING get "info" and "warning" in the
   * same way.
   */
  public final static EnumConst ERROR = new EnumConst("ERROR", "MessageSeverity", __CONTAINER__) {
    public final void update(Entity entity) {
      MessageSeverityImpl.updateConstructor("error", entity);
    }

  };
  public final static EnumConst INFO = new EnumConst("INFO", "MessageSeverity", __CONTAINER__) {
    public final void update(Entity entity) {
      MessageSeverityImpl.updateConstructor("info", entity);
    }

  };
  public final static EnumConst WARNING = new EnumConst("WARNING", "MessageSeverity", __CONTAINER__) {
    public final void update(Entity entity) {
      MessageSeverityImpl.updateConstructor("warning", entity);
    }

  };
  private static final String __CLASS_SIMPLE_NAME__ = "MessageSeverity";


  public MessageSeverityImpl() {
    super();
  }


  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  public String getCSSClass(final Entity entity) {
    // Only ERROR and WARNING get a class. INFO, and any entity that is not one of these constants,
    // including null, gets the empty string.
    if (EntityOperations.equals(entity, ERROR.get())) {
      return "ring-msg-error";
    } else if (EntityOperations.equals(entity, WARNING.get())) {
      return "ring-msg-warning";
    } else {
      return "";
    }
  }

  @Override
  public String getDisplayName(Entity entity) {
    super.getDisplayName(entity);
    // The super call's result is ignored; the name comes from __ENUM_CONST_NAME__.
    return (String) PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
  }

  private static void updateConstructor(String type, final Entity user) {
    // This method writes the given severity string into the entity's type property.
    PrimitiveAssociationSemantics.set(user, "type", type, String.class);
  }

}
