/*
 * A mutable bean with a getter and setter for each field; nothing is validated.
 */
package jetbrains.charisma.jira.plugin.soap.beans;

/**
 * A project scheme (permission, notification or issue security) as the JIRA SOAP service passes it.
 */
public class RemoteScheme {
    /**
     * A boxed Long, so an id that was never set is null rather than zero.
     */
    private Long id;
    private String name;
    private String description;
    /**
     * A free-form string; nothing here limits it to the three scheme kinds.
     */
    private String type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
