/*
 * Turns a project entity into a JAXB "project" element with name and shortName as XML attributes.
 * Both values are read from the entity once, in the constructor that takes it.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "project")
@XmlType(name = "ProjectShort")
public class ProjectShort {
    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "shortName")
    private String shortName;

    /**
     * JAXB needs this no-arg constructor to unmarshal; both fields stay null here.
     */
    public ProjectShort() {
    }

    public ProjectShort(Entity project) {
        this.name = evalName(project);
        this.shortName = evalShortName(project);
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    private String evalName(Entity project) {
        // A project with no name is shown as "<noname>".
        return PrimitiveAssociationSemantics.get(project, "name", String.class, "<noname>");
    }

    private String evalShortName(Entity project) {
        // There is no default, so a missing short name stays null and JAXB leaves the attribute
        // out.
        return PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    }
}
