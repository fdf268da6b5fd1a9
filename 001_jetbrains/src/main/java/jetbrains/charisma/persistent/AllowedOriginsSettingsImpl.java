/*
 * Registers a single instance for the "AllowedOriginsSettings" type and creates entities of that
 * type through it. Like the origin class, constructor() delegates to the registered instance.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@SuppressWarnings("UnusedDeclaration")
public class AllowedOriginsSettingsImpl extends BasePersistentClassImpl {

	private static String __ENTITY_TYPE__ = "AllowedOriginsSettings";

	public void run() {
		DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
	}

	/**
	 * Creation sets no properties, so the new entity is returned as the base class built it.
	 */
	protected Entity _constructor(String _entityType_) {
		Entity getThis = super._constructor(_entityType_);
		return getThis;
	}

	public static Entity constructor() {
		return ((AllowedOriginsSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
	}

}
