/*
 * Wraps one entity's name as the "name" attribute of a JAXB "resolution" element.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "resolution")
@XmlType(name = "Resolution")
public class Resolution {
    @XmlAttribute(name = "name")
    private String name;

    public Resolution() {
    }

    /**
     * Only the name property of the given entity is read.
     */
    public Resolution(Entity state) {
        this.name = evalName(state);
    }

    public String getName() {
        return name;
    }

    private String evalName(Entity state) {
        // A missing name stays null, so the attribute is left out.
        return PrimitiveAssociationSemantics.get(state, "name", String.class, null);
    }
}
