/*
 * Persistent enumeration of four mail protocols: POP, POPS, IMAP and IMAPS. run registers both the
 * class instance and the enum container under "MailProtocol". Each constant's update fills its
 * entity with a protocol name and default port through updateConstructor. getDisplayName shows the
 * constant's name rather than the protocol name.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MailProtocolImpl extends BasePersistentClassImpl {

	private static String __ENTITY_TYPE__ = "MailProtocol";
	/**
	 * Lists the four constants; no other enums are referenced and there are no static variables to
	 * set.
	 */
	public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
	  public final EnumConst[] getAll() {
	    return new EnumConst[] {
	      POP,
	      POPS,
	      IMAP,
	      IMAPS
	      };
	  }
	  
	  public final EnumConst.Container[] getReferencedEnums() {
		return new EnumConst.Container[] {
		  
		};
	  }
	
	  public void initStaticVariables() {
		
	  }
    };

	public void run() {
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
		DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
	}

	@Override
	public String getDisplayName(Entity entity) {
		super.getDisplayName(entity);
		// Reads the stored constant name, such as "IMAPS", not the "imaps" name that update
		// writes.
		return (String) PrimitiveAssociationSemantics.<String>get(entity, "__ENUM_CONST_NAME__", String.class, null);
	}

	public static final EnumConst POP = new EnumConst("POP", __ENTITY_TYPE__, __CONTAINER__) {
		public final void update(Entity __e__) {
    		// 110 is the standard plain POP3 port; the secure variants use 995 and 993, and IMAP
    		// uses 143.
    		MailProtocolImpl.updateConstructor("pop3", 110, __e__);
    	}
	};
	public static final EnumConst POPS = new EnumConst("POPS", __ENTITY_TYPE__, __CONTAINER__) {
		public final void update(Entity __e__) {
    		MailProtocolImpl.updateConstructor("pop3s", 995, __e__);
    	}
	};
	public static final EnumConst IMAP = new EnumConst("IMAP", __ENTITY_TYPE__, __CONTAINER__) {
		public final void update(Entity __e__) {
    		MailProtocolImpl.updateConstructor("imap", 143, __e__);
    	}
	};
	public static final EnumConst IMAPS = new EnumConst("IMAPS", __ENTITY_TYPE__, __CONTAINER__) {
		public final void update(Entity __e__) {
    		MailProtocolImpl.updateConstructor("imaps", 993, __e__);
    	}
	};
	private static final String __CLASS_SIMPLE_NAME__9ahxon_ = "MailProtocol";

	/**
	 * Overwrites name and defaultPort on each call, so rerunning update keeps an entity in step
	 * with its constant.
	 */
	private static void updateConstructor(String _name, int _port, Entity _e_) {
		PrimitiveAssociationSemantics.<String>set(_e_, "name", _name, java.lang.String.class);
		PrimitiveAssociationSemantics.<Integer>set(_e_, "defaultPort", _port, java.lang.Integer.class);
	}

}
