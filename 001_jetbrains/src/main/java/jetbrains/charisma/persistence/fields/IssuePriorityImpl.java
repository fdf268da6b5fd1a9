/*
 * Defines a persistent enumeration of five issue priorities, MINOR through SHOW_STOPPER, for the
 * entity type IssuePriority. When a constant updates an entity, it writes its readable label into
 * that entity's name property. run registers this class instance and the constant container with
 * DnqUtils under that one type string. getDisplayName reads a stored constant name back.
 */
package jetbrains.charisma.persistence.fields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * PersistentClass IssuePriorityImpl
 */
public class IssuePriorityImpl extends BasePersistentClassImpl {

	private static String __ENTITY_TYPE__ = "IssuePriority";

	// Enum constants
	public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
		public final EnumConst[] getAll() {
			return new EnumConst[]{IssuePriorityImpl.MINOR, IssuePriorityImpl.NORMAL, IssuePriorityImpl.MAJOR, IssuePriorityImpl.CRITICAL, IssuePriorityImpl.SHOW_STOPPER};
		}

		public final EnumConst.Container[] getReferencedEnums() {
			return new EnumConst.Container[]{};
		}

		public void initStaticVariables() {
		}
	};

	public static final EnumConst MINOR = new EnumConst(
			"MINOR", "IssuePriority", __CONTAINER__
	) {
		// Writes the label "Minor", not the key "MINOR", into the entity's name property; the
		// other priorities differ only in that label.
		public final void update(final Entity entity) {
			updateConstructor("Minor", entity);
		}
	};

	public static final EnumConst NORMAL = new EnumConst(
			"NORMAL", "IssuePriority", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Normal", entity);
		}
	};

	public static final EnumConst MAJOR = new EnumConst(
			"MAJOR", "IssuePriority", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Major", entity);
		}
	};

	public static final EnumConst CRITICAL = new EnumConst(
			"CRITICAL", "IssuePriority", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Critical", entity);
		}
	};

	public static final EnumConst SHOW_STOPPER = new EnumConst(
			"SHOW_STOPPER", "IssuePriority", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Show-stopper", entity);
		}
	};

	/**
	 * Uses the same type string for both registrations, so the class instance and its enum
	 * container are filed under one key.
	 */
	public void run() {
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
		DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
	}

	@Override
	public String getDisplayName(Entity instance) {
		super.getDisplayName(instance);
		return (String) PrimitiveAssociationSemantics.get(
				(instance),
				"__ENUM_CONST_NAME__",
				String.class,
				null
		);
	}

	private static final String CLASS_SIMPLE_NAME = "IssuePriority";

	private static void updateConstructor(String name, Entity entity) {
		PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
	}
}
