package jetbrains.jetpass.api.security;

import jetbrains.jetpass.api.KeyItem;
import jetbrains.jetpass.api.NamedItem;
import jetbrains.jetpass.api.Service;

/**
 * Represents a resource required by a service.
 */
public interface Resource extends NamedItem, KeyItem {

    /**
     * Returns type of the resource.
     *
     * @return type of the resource.
     */
    String getType();

    /**
     * Returns service that defines this resource
     *
     * @return service that defines this resource
     */
    Service getService();

    /**
     * Returns resource home url.
     *
     * @return resource home url.
     */
    String getHomeUrl();
}
