/*
 * Maps a State entity to the JAXB <state> element. The state's name becomes the element text, and
 * description, isResolved and colorIndex become attributes. The Entity constructor reads each
 * property once into the fields. The empty constructor gives JAXB a way to create the object when
 * reading XML.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import jetbrains.exodus.entitystore.Entity;

@XmlRootElement(name = "state")
@XmlType(name = "StateBean")
public class StateBean {

    @XmlAttribute(name = "description")
    private String description;

    @XmlAttribute(name = "isResolved")
    private boolean isResolved;

    @XmlAttribute(name = "colorIndex")
    private Integer colorIndex;

    @XmlValue
    private String value;

    public StateBean() {
    }

    public StateBean(Entity state) {
        description = evalDescription(state);
        isResolved = evalIsResolved(state);
        colorIndex = evalColorIndex(state);
        value = evalValue(state);
    }

    public String getDescription() {
        return description;
    }

    public boolean getIsResolved() {
        return isResolved;
    }

    public Integer getColorIndex() {
        return colorIndex;
    }

    public String getValue() {
        return value;
    }

    private String evalDescription (Entity state) {
        // An unset description becomes "<no description>".
        return PrimitiveAssociationSemantics.get(state, "description", String.class, "<no description>");
    }

    private boolean evalIsResolved (Entity state) {
        // Reads the stored isResolved flag and unboxes it.
        return PrimitiveAssociationSemantics.get(state, "isResolved", Boolean.class, null).booleanValue();
    }

    // A color index of 0 is left out of the bean
    private Integer evalColorIndex (Entity state) {
        Integer value = null;
        // A missing colorIndex reads as 0 here, and both cases leave the field null, so JAXB
        // writes no colorIndex attribute. A value of 3 gives colorIndex="3".
        if (PrimitiveAssociationSemantics.get(state, "colorIndex", Integer.class, Integer.valueOf(0)).intValue() != 0) {
            value = PrimitiveAssociationSemantics.get(state, "colorIndex", Integer.class, Integer.valueOf(0));
        }
        return value;
    }

    private String evalValue (Entity state) {
        // The state name becomes the element text.
        return PrimitiveAssociationSemantics.get(state, "name", String.class, null);
    }
}
