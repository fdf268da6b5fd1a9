/*
 * Defines a persistent enumeration of nine issue types, from BUG to AUTO_REPORTED_EXCEPTION, for
 * the entity type IssueType. Each constant's update stores a readable label in the entity's name
 * property through updateConstructor. run registers the class instance and the constant container
 * with DnqUtils under that type string. getDisplayName reads the stored constant name.
 */
package jetbrains.charisma.persistence.fields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * PersistentClass IssueTypeImpl
 */
public class IssueTypeImpl extends BasePersistentClassImpl {

	private static String __ENTITY_TYPE__ = "IssueType";

	// Enum constants
	public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
		public final EnumConst[] getAll() {
			// Returns all nine types in declaration order; a new constant needs an entry here as
			// well as its own field.
			return new EnumConst[]{IssueTypeImpl.BUG, IssueTypeImpl.EXCEPTION, IssueTypeImpl.FEATURE, IssueTypeImpl.TASK, IssueTypeImpl.USABILITY_PROBLEM, IssueTypeImpl.PERFORMANCE_PROBLEM, IssueTypeImpl.META_ISSUE, IssueTypeImpl.COSMETICS, IssueTypeImpl.AUTO_REPORTED_EXCEPTION};
		}

		public final EnumConst.Container[] getReferencedEnums() {
			return new EnumConst.Container[]{};
		}

		public void initStaticVariables() {
		}
	};

	public static final EnumConst BUG = new EnumConst(
			"BUG", "IssueType", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Bug", entity);
		}
	};

	public static final EnumConst EXCEPTION = new EnumConst(
			"EXCEPTION", "IssueType", __CONTAINER__

	) {
		// EXCEPTION stores "Exception" while AUTO_REPORTED_EXCEPTION stores "Auto-reported
		// exception", so the two stay distinct in the name property.
		public final void update(final Entity entity) {
			updateConstructor("Exception", entity);
		}
	};

	public static final EnumConst FEATURE = new EnumConst(
			"FEATURE", "IssueType", __CONTAINER__

	) {
		public final void update(final Entity entity) {
			updateConstructor("Feature", entity);
		}
	};

	public static final EnumConst TASK = new EnumConst(
			"TASK", "IssueType", __CONTAINER__

	) {
		public final void update(final Entity entity) {
			updateConstructor("Task", entity);
		}
	};

	public static final EnumConst USABILITY_PROBLEM = new EnumConst(
			"USABILITY_PROBLEM", "IssueType", __CONTAINER__

	) {
		public final void update(final Entity entity) {
			updateConstructor("Usability problem", entity);
		}
	};

	public static final EnumConst PERFORMANCE_PROBLEM = new EnumConst(
			"PERFORMANCE_PROBLEM", "IssueType", __CONTAINER__

	) {
		public final void update(final Entity entity) {
			updateConstructor("Performance problem", entity);
		}
	};

	public static final EnumConst META_ISSUE = new EnumConst(
			"META_ISSUE", "IssueType", __CONTAINER__

	) {
		public final void update(final Entity entity) {
			updateConstructor("Meta Issue", entity);
		}
	};

	public static final EnumConst COSMETICS = new EnumConst(
			"COSMETICS", "IssueType", __CONTAINER__

	) {
		public final void update(final Entity entity) {
			updateConstructor("Cosmetics", entity);
		}
	};

	public static final EnumConst AUTO_REPORTED_EXCEPTION = new EnumConst(
			"AUTO_REPORTED_EXCEPTION", "IssueType", __CONTAINER__

	) {
		public final void update(final Entity entity) {
			updateConstructor("Auto-reported exception", entity);
		}
	};

	/**
	 * Registers under the IssueType key both this class instance and its constant container.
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

	private static final String CLASS_SIMPLE_NAME = "IssueType";

	private static void updateConstructor(String name, Entity entity) {
		PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
	}
}
