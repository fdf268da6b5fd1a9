/*
 * Builds a JAXB "query" element from a saved query entity. The name is read straight from the
 * entity's property. The query text is computed by the SavedQuery persistent class.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@XmlRootElement(name = "query")
@XmlType(name = "Query")
public class Query {
    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "query")
    private String query;

    /**
     * JAXB needs this no-arg constructor; both fields stay null here.
     */
    public Query() {
    }

    public Query(Entity savedQuery) {
        this.name = evalName(savedQuery);
        this.query = evalQuery(savedQuery);
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    private String evalName(Entity savedQuery) {
        // A saved query with no name is shown as "<noname>".
        return PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, "<noname>");
    }

    private String evalQuery(Entity savedQuery) {
        // The text comes from the class registered for "SavedQuery" rather than from a property.
        // The cast throws ClassCastException if that instance is not a SavedQueryImpl.
        return ((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery);
    }
}
