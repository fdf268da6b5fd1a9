/*
 * A named, keyed permission with a description, a global flag, an entity type, an operation and
 * its owning service.
 */
package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.KeyItem;
import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.api.Service;

public interface Permission extends NamedItem, KeyItem {
    String getDescription();

    Boolean isGlobal();

    String getEntityType();

    String getOperation();

    Service getService();
}
