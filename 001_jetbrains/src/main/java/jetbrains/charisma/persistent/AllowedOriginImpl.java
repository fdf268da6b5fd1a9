/*
 * Creates persistent entities of type "AllowedOrigin" that each carry an "origin" string. The
 * static constructor looks up the instance that run registers under this type and delegates to its
 * _constructor, passing the same type name.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@SuppressWarnings("UnusedDeclaration")
public class AllowedOriginImpl extends BasePersistentClassImpl {

	private static String __ENTITY_TYPE__ = "AllowedOrigin";

	public void run() {
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
	}

	protected Entity _constructor(String origin, String _entityType_) {
		Entity getThis = super._constructor(_entityType_);
		// Stores the origin as a String-typed primitive property on the entity the base class just
		// created.
		PrimitiveAssociationSemantics.set(getThis, "origin", origin, String.class);
		return getThis;
	}

	public static Entity constructor(String origin) {
		return ((AllowedOriginImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(origin, __ENTITY_TYPE__);
	}

}
