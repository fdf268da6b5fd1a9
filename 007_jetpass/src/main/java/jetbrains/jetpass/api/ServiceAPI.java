package jetbrains.jetpass.api;

/**
 * Describes a API which is implemented by a service.
 */
public interface ServiceAPI extends NamedItem {

    /**
     * Returns type of the API.
     *
     * @return type of the API
     */
    String getType();

    /**
     * Returns human-readable description of the API.
     *
     * @return human-readable description of the API
     */
    String getDescription();
}
