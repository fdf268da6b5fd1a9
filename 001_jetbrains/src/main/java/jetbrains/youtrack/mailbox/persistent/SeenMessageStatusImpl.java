/*
 * Defines a persistent enumeration of the outcomes a fetched mail message can end up in, each
 * backed by a stored entity. Every constant's update method goes through updateConstructor, which
 * writes a localization key plus error and retry flags onto the entity it is given. run registers
 * this class and the shared constant container under the entity type name. getPresentation later
 * reads the stored key back to produce the text shown to users.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SeenMessageStatusImpl extends BasePersistentClassImpl {


  /**
   * Entity type name used as the registration key in run. The constant declarations below repeat
   * the same literal, so the two must be changed together.
   */
  private static String __ENTITY_TYPE__ = "SeenMessageStatus";

  /**
   * Must stay declared before the constants. Static fields initialize in textual order, and each
   * constant passes __CONTAINER__ to its constructor, so moving it below them would hand them
   * null. getAll builds a fresh array on each call, so it sees the constants once they exist.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
  	public final EnumConst[] getAll() {
  		// Lists all nine constants. A new constant is only enumerated if it is also added here.
  		return new EnumConst[]{
  			ISSUE_CREATED, COMMENT_CREATED, AUTO_REPLY_ATTACHED, YOUTRACK_NOTIFICATION, FILTERED_MESSAGE, INVALID_EMAIL_FORMAT, COMMAND_FAILED, BANNED_USER, NO_PERMISSIONS_USER};
  	}

  	// No other enumerations are referenced, so an empty array is returned.
  	public final EnumConst.Container[] getReferencedEnums() {
  		return new EnumConst.Container[]{
  		};
  	}

  	public void initStaticVariables() {
  	}
  };

  /**
   * The first five constants, from here through FILTERED_MESSAGE, store both error and retry as
   * false.
   */
  public static final EnumConst ISSUE_CREATED = new EnumConst ("ISSUE_CREATED", "SeenMessageStatus", __CONTAINER__) {
  	@Override
    public final void update(Entity entity) {			
  		SeenMessageStatusImpl.updateConstructor("mailbox.issue_created", false, false, entity);
  	}
  };

  public static final EnumConst COMMENT_CREATED = new EnumConst ("COMMENT_CREATED", "SeenMessageStatus", __CONTAINER__) {
  	@Override
    public final void update(Entity entity) {			
  		SeenMessageStatusImpl.updateConstructor("mailbox.comment_created", false, false, entity);
  	}
  };

  public static final EnumConst AUTO_REPLY_ATTACHED = new EnumConst ("AUTO_REPLY_ATTACHED", "SeenMessageStatus", __CONTAINER__) {
  	@Override
    public final void update(Entity entity) {			
  		SeenMessageStatusImpl.updateConstructor("mailbox.auto_reply_attached", false, false, entity);
  	}
  };

  public static final EnumConst YOUTRACK_NOTIFICATION = new EnumConst ("YOUTRACK_NOTIFICATION", "SeenMessageStatus", __CONTAINER__) {
  	@Override
    public final void update(Entity entity) {			
  		SeenMessageStatusImpl.updateConstructor("mailbox.youtrack_notification", false, false, entity);
  	}
  };

  public static final EnumConst FILTERED_MESSAGE = new EnumConst ("FILTERED_MESSAGE", "SeenMessageStatus", __CONTAINER__) {
  	@Override
    public final void update(Entity entity) {			
  		SeenMessageStatusImpl.updateConstructor("mailbox.filtered_message", false, false, entity);
  	}
  };

  /**
   * From here on every constant stores error=true. Retry stays false except for COMMAND_FAILED.
   */
  public static final EnumConst INVALID_EMAIL_FORMAT = new EnumConst ("INVALID_EMAIL_FORMAT", "SeenMessageStatus", __CONTAINER__) {
  	@Override
    public final void update(Entity entity) {			
  		SeenMessageStatusImpl.updateConstructor("mailbox.invalid_email_format", true, false, entity);
  	}
  };

  public static final EnumConst COMMAND_FAILED = new EnumConst ("COMMAND_FAILED", "SeenMessageStatus", __CONTAINER__) {
  	@Override
    public final void update(Entity entity) {			
  		// Only constant that sets retry to true. Its localization key also differs from its
  		// constant name.
  		SeenMessageStatusImpl.updateConstructor("mailbox.command_apply_failed", true, true, entity);
  	}
  };

  public static final EnumConst BANNED_USER = new EnumConst ("BANNED_USER", "SeenMessageStatus", __CONTAINER__) {
  	@Override
    public final void update(Entity entity) {			
  		SeenMessageStatusImpl.updateConstructor("mailbox.message_from_banned_user", true, false, entity);
  	}
  };

  public static final EnumConst NO_PERMISSIONS_USER = new EnumConst ("NO_PERMISSIONS_USER", "SeenMessageStatus", __CONTAINER__) {
  	@Override
    public final void update(Entity entity) {			
  		SeenMessageStatusImpl.updateConstructor("mailbox.message_from_user_with_no_permissions", true, false, entity);
  	}
  };


  private static final String __CLASS_SIMPLE_NAME__ = "SeenMessageStatus";

  /**
   * Registers this instance and the container with DnqUtils under the same entity type key.
   */
  @Override
  public void run() {

    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);

    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  /**
   * A null entity yields the Unknown_legacy message and no property is read. Otherwise the
   * localizationId written by updateConstructor is localized with no arguments. For example, an
   * entity updated by ISSUE_CREATED resolves the key mailbox.issue_created.
   */
  @Override public String getPresentation(final Entity entity) {
    if (EntityOperations.equals(entity, null)) {
      return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("SeenMessageStatus.Unknown_legacy", new Object[0]);
    } else {
      final String localizationId = (String) PrimitiveAssociationSemantics.get(entity, "localizationId", String.class, null);
      return ((Localizer)ServiceLocator.getBean("localizer")).localizedMsg(localizationId, new Object[0]);
    }
  }

  /**
   * The result is the entity's __ENUM_CONST_NAME__ string property rather than a localizer lookup,
   * so it is not translated.
   */
  @Override public String getDisplayName(final Entity entity) {
    super.getDisplayName(entity);

    final String result = (String) PrimitiveAssociationSemantics.get(entity, "__ENUM_CONST_NAME__", String.class, null);
    return result;

  }


  /**
   * Shared setter behind every constant's update. It writes the three properties, boxing the flags
   * as Boolean. These property names must match the ones read back, such as localizationId in
   * getPresentation.
   */
  private static void updateConstructor(final String localizationId, final boolean error, final boolean retry, final Entity entity) {
    {
    	PrimitiveAssociationSemantics.set(entity, "localizationId", localizationId, String.class);
    
    	PrimitiveAssociationSemantics.set(entity, "error", error, Boolean.class);
    
    	PrimitiveAssociationSemantics.set(entity, "retry", retry, Boolean.class);
    }
  }
}
