/*
 * Defines a persistent enumeration of thirteen issue states, from SUBMITTED to VERIFIED, for the
 * entity type IssueState. Each constant's update passes its readable label to the shared
 * updateConstructor helper, which stores it in the entity's name property. run registers this
 * class instance and the container of constants with DnqUtils under the type string.
 * getDisplayName returns the stored constant name rather than that label.
 */
package jetbrains.charisma.persistence.fields;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * PersistentClass IssueStateImpl
 */
public class IssueStateImpl extends BasePersistentClassImpl {

	private static String __ENTITY_TYPE__ = "IssueState";

	// Enum constants
	public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {
		public final EnumConst[] getAll() {
			// Lists all thirteen states in declaration order, SUBMITTED first and VERIFIED last; a
			// constant added to the class but not to this array is not among those the container
			// returns.
			return new EnumConst[]{IssueStateImpl.SUBMITTED, IssueStateImpl.NEW, IssueStateImpl.OPEN, IssueStateImpl.IN_PROGRESS, IssueStateImpl.CANT_REPRODUCE, IssueStateImpl.DUPLICATE, IssueStateImpl.FIXED, IssueStateImpl.WONT_FIX, IssueStateImpl.TO_BE_DISCUSSED, IssueStateImpl.REOPENED, IssueStateImpl.INCOMPLETE, IssueStateImpl.OBSOLETE, IssueStateImpl.VERIFIED};
		}

		public final EnumConst.Container[] getReferencedEnums() {
			return new EnumConst.Container[]{};
		}

		public void initStaticVariables() {
		}
	};

	public static final EnumConst SUBMITTED = new EnumConst(
			"SUBMITTED", "IssueState", __CONTAINER__
	) {
		// Each update writes only its label, here "Submitted", so running it again on the same
		// entity just rewrites the same value.
		public final void update(final Entity entity) {
			updateConstructor("Submitted", entity);
		}
	};

	public static final EnumConst NEW = new EnumConst(
			"NEW", "IssueState", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("New", entity);
		}
	};

	public static final EnumConst OPEN = new EnumConst(
			"OPEN", "IssueState", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Open", entity);
		}
	};

	public static final EnumConst IN_PROGRESS = new EnumConst(
			"IN_PROGRESS", "IssueState", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			// Labels may hold spaces and apostrophes, for example IN_PROGRESS stores "In Progress"
			// and CANT_REPRODUCE stores "Can't Reproduce", so a label cannot be derived from its
			// key by changing case.
			updateConstructor("In Progress", entity);
		}
	};

	public static final EnumConst CANT_REPRODUCE = new EnumConst(
			"CANT_REPRODUCE", "IssueState", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Can't Reproduce", entity);
		}
	};

	public static final EnumConst DUPLICATE = new EnumConst(
			"DUPLICATE", "IssueState", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Duplicate", entity);
		}
	};

	public static final EnumConst FIXED = new EnumConst(
			"FIXED", "IssueState", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Fixed", entity);
		}
	};

	public static final EnumConst WONT_FIX = new EnumConst(
			"WONT_FIX", "IssueState", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			// Capitalisation is not uniform: "Won't fix" and "To be discussed" keep lower-case
			// words while "In Progress" does not, and update writes these exact strings.
			updateConstructor("Won't fix", entity);
		}
	};

	public static final EnumConst TO_BE_DISCUSSED = new EnumConst(
			"TO_BE_DISCUSSED", "IssueState", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("To be discussed", entity);
		}
	};

	public static final EnumConst REOPENED = new EnumConst(
			"REOPENED", "IssueState", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Reopened", entity);
		}
	};

	public static final EnumConst INCOMPLETE = new EnumConst(
			"INCOMPLETE", "IssueState", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Incomplete", entity);
		}
	};

	public static final EnumConst OBSOLETE = new EnumConst(
			"OBSOLETE", "IssueState", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Obsolete", entity);
		}
	};

	public static final EnumConst VERIFIED = new EnumConst(
			"VERIFIED", "IssueState", __CONTAINER__
	) {
		public final void update(final Entity entity) {
			updateConstructor("Verified", entity);
		}
	};

	/**
	 * Both calls use the IssueState type string, tying this instance and its container to the same
	 * entity type.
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

	private static final String CLASS_SIMPLE_NAME = "IssueState";

	/**
	 * Shared by all thirteen update methods; it sets only the entity's name property, typed as
	 * String.
	 */
	private static void updateConstructor(String name, Entity entity) {
		PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
	}
}
