/*
 * Builds a search query that matches a bundle value in every custom field whose project settings
 * use the same bundle as that value. appendBundleElement finds each distinct prototype linked to
 * such a field and stores one sub-builder per prototype, pairing the prototype's presentation name
 * with the subclass-supplied field name. toQuery then joins the stored sub-queries with " or ".
 * Nothing here clears the stored sub-builders, so each call on one instance adds to the terms from
 * earlier calls.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.parser.search.QueryBuilder;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BundleQueryBuilder<T extends Entity> extends QueryBuilder {

    private static String OR = " or ";

    /**
     * A hash set, so the order of the or-joined terms in the output is not fixed.
     */
    private Set<QueryBuilder> queryBuilders = SetSequence.fromSet(new HashSet<QueryBuilder>());

    public QueryBuilder appendBundleElement(final T fieldValue) {
        // Selects distinct "prototype" links of BundleProjectCustomField entities whose "bundle"
        // equals the bundle owning fieldValue, so one prototype used in several projects yields
        // one term.
        Sequence.fromIterable(QueryOperations.<Entity>selectDistinct(QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("bundle", ((Entity) AssociationSemantics.getToOne(fieldValue, "bundle")))), "prototype")).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                SetSequence.fromSet(queryBuilders).addElement(new QueryBuilder().append(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "AbstractCustomFieldPrototype")).getNamePresentation(it), getFieldName(fieldValue)));
            }
        });
        return this;
    }

    protected abstract String getFieldName(T fieldValue);

    @Override
    public String toQuery() {
        StringBuilder res = new StringBuilder();
        boolean first = true;
        // The first flag puts the separator only between terms; an empty set yields an empty
        // string.
        for (QueryBuilder builder : SetSequence.fromSet(queryBuilders)) {
            if (!first) {
                res.append(OR);
            }
            first = false;
            res.append(builder.toQuery());
        }
        return res.toString();
    }

    public String toQuery(T fieldValue) {
        return appendBundleElement(fieldValue).toQuery();
    }
}
