/*
 * Registers command keywords under the "COMMAND" category of a KeyWordInstaller: one per
 * PredefinedCommandType, then each IssueLinkType's outward name and, for directed types, its
 * inward name. A listener on IssueLinkType entities then adds, renames and removes these keywords
 * as link types are created, changed or deleted. Outward names map to a CommandType built with
 * true and inward names to one built with false.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueLinkTypeImpl;
import jetbrains.charisma.smartui.parser.filterCreator.KeyWordInstaller;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;

public class CommandKeyWords {


    public static void install(final KeyWordInstaller installer) {
        addPredefinedCommandTypes(installer);
        addLinkTypes(installer);
    }

    public static void addPredefinedCommandTypes(final KeyWordInstaller installer) {
        // Each enum value is registered under its getName value, wrapped in a CommandType; every
        // add and remove call in this file passes false as its last argument.
        for (PredefinedCommandType ct : PredefinedCommandType.values()) {
            installer.add("COMMAND", ct.getName(), new CommandType(ct), false);
        }
    }

    private static void addLinkTypes(final KeyWordInstaller installer) {
        // A GetAll query over the "IssueLinkType" entity type yields every link type present when
        // this runs.
        for (final Entity link : new TreeKeepingEntityIterable(null, "IssueLinkType", new QueryTree.GetAll())) {
            installer.add("COMMAND", ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(link, "IssueLinkType")).getOutwardName(link), new CommandType(link, true), false);
            // An inward keyword exists only while the "directed" property is true.
            if ((Boolean) PrimitiveAssociationSemantics.get(link, "directed", Boolean.class, null)) {
                installer.add("COMMAND", ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(link, "IssueLinkType")).getInwardName(link), new CommandType(link, false), false);
            }
        }
        // keep the keywords in sync with link types created, renamed or removed later
        EventsMultiplexer.getInstance().addListener("IssueLinkType", new EntityAdapter<Entity>() {
            // A new link type is registered exactly as during the initial pass.
            public void addedAsync(final Entity link) {
                installer.add("COMMAND", ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(link, "IssueLinkType")).getOutwardName(link), new CommandType(link, true), false);
                if ((Boolean) PrimitiveAssociationSemantics.get(link, "directed", Boolean.class, null)) {
                    installer.add("COMMAND", ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(link, "IssueLinkType")).getInwardName(link), new CommandType(link, false), false);
                }
            }

            public void updatedAsync(final Entity oldLink, final Entity currentLink) {
                // On an outward rename, the old name is removed (with a null value) and the new
                // name is added.
                if (!ObjectUtils.equals(((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(oldLink, "IssueLinkType")).getOutwardName(oldLink), ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(currentLink, "IssueLinkType")).getOutwardName(currentLink))) {
                    installer.remove("COMMAND", ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(oldLink, "IssueLinkType")).getOutwardName(oldLink), null, false);
                    installer.add("COMMAND", ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(currentLink, "IssueLinkType")).getOutwardName(currentLink), new CommandType(currentLink, true), false);
                }
                // When "directed" changed, the old value decides what happens. Directed true to
                // false removes the old inward name, and false to true adds the current inward
                // name.
                if (EntityOperations.hasChanges((TransientEntity) oldLink, "directed")) {
                    if ((Boolean) PrimitiveAssociationSemantics.get(oldLink, "directed", Boolean.class, null)) {
                        installer.remove("COMMAND", ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(oldLink, "IssueLinkType")).getInwardName(oldLink), null, false);
                    } else {
                        installer.add("COMMAND", ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(currentLink, "IssueLinkType")).getInwardName(currentLink), new CommandType(currentLink, false), false);
                    }
                } else if ((Boolean) PrimitiveAssociationSemantics.get(currentLink, "directed", Boolean.class, null)) {
                    installer.remove("COMMAND", ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(oldLink, "IssueLinkType")).getInwardName(oldLink), null, false);
                    installer.add("COMMAND", ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(currentLink, "IssueLinkType")).getInwardName(currentLink), new CommandType(currentLink, false), false);

                }
            }

            public void removedSyncBeforeFlush(Entity removed) {
                // Names are read from the removed entity itself, before flush, and the inward name
                // is dropped only if that entity was directed.
                installer.remove("COMMAND", ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(removed, "IssueLinkType")).getOutwardName(removed), null, false);
                if ((Boolean) PrimitiveAssociationSemantics.get(removed, "directed", Boolean.class, null)) {
                    installer.remove("COMMAND", ((IssueLinkTypeImpl) DnqUtils.getPersistentClassInstance(removed, "IssueLinkType")).getInwardName(removed), null, false);
                }
            }
        });
    }
}
