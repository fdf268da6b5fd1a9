/*
 * Maps a project entity to a JAXB element named project with two attributes, name and shortName.
 * Both are read once in the constructor, so the object holds a snapshot of the entity rather than
 * a live view; the empty constructor leaves both null.
 */
package jetbrains.charisma.rest.util;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "project")
@XmlType(name = "Project")
public class Project {

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "shortName")
    private String shortName;

    public Project() {
    }

    public Project(Entity project) {
        this.name = evalName(project);
        this.shortName = evalShortName(project);
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * A project with no stored name gets IssueFolderImpl.getNullName() as the default, while a
     * missing short name stays null.
     */
    private String evalName(Entity project) {
        return (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName());
    }

    private String evalShortName(Entity project) {
        return (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    }
}
