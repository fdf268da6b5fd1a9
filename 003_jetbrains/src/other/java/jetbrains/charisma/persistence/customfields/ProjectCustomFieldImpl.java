/*
 * Binds a custom field prototype to a project: the entity sits in the project's "fields"
 * collection and the prototype's "instances" collection, with "project" and "prototype" as the
 * back links. Reading, writing and filtering values go through the prototype's
 * CustomFieldPrototypeImpl. Clearing a field starts from getIssuesWithValues, which finds the
 * project's issues that have a value; cleanup, run from the destructor, sets them all to null in
 * one pass, while clearValuesSafe does it in batches with intermediate commits. Access checks ask
 * UserImpl.hasPermission about the prototype's read or write permission in this field's project.
 * The string conversion methods throw at this level.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectCustomFieldImpl extends BasePersistentClass {

    public void run() {
        DnqUtils.setPersistentClassInstance("ProjectCustomField", this);
    }

    /**
     * Values are cleared before super.destructor runs, while the "prototype" and "project" links
     * can still be read.
     */
    public void destructor(Entity __this__) {
        ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField"))).cleanup(__this__);
        super.destructor(__this__);
    }

    /**
     * Starts from every Issue whose "project" link is this field's project, then removes the ones
     * the prototype's filterIssues returns for a null value.
     */
    public Iterable<Entity> getIssuesWithValues(Entity __this__) {
        Iterable<Entity> issues = new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("project", AssociationSemantics.getToOne(__this__, "project")));
        return QueryOperations.exclude(issues, ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__this__, "prototype"), "CustomFieldPrototype"))).filterIssues(issues, null, AssociationSemantics.getToOne(__this__, "prototype")));
    }

    /**
     * Filters through the project's "issues" link, whereas getIssuesWithValues queries Issue by
     * its "project" link.
     */
    public Iterable<Entity> filterIssues(Object value, Entity __this__) {
        return ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__this__, "prototype"), "CustomFieldPrototype"))).filterIssues(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(AssociationSemantics.getToOne(__this__, "project"), "issues")), value, AssociationSemantics.getToOne(__this__, "prototype"));
    }


    /**
     * Builds the prototype type's wrapper for i and this project field, then reads its
     * presentation.
     */
    public String getValuePresentation(Entity i, Entity __this__) {
        return ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__this__, "prototype"), "CustomFieldPrototype"))).getWrapper(i, __this__, AssociationSemantics.getToOne(__this__, "prototype")).getPresentation();
    }


    public String getValueString(Entity i, Entity __this__) {
        return ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__this__, "prototype"), "CustomFieldPrototype"))).getWrapper(i, __this__, AssociationSemantics.getToOne(__this__, "prototype")).getString();
    }


    /**
     * Throws NullPointerException when the entity is null; otherwise throws
     * UnsupportedOperationException. The same holds for createStringFromValue.
     */
    public Object createValueFromString(String value, Entity __this__) {
        if (EntityOperations.equals(__this__, null)) {
            throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
        }
        throw new UnsupportedOperationException("Abstract method called.");
    }


    public String createStringFromValue(Object value, Entity __this__) {
        if (EntityOperations.equals(__this__, null)) {
            throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
        }
        throw new UnsupportedOperationException("Abstract method called.");
    }


    /**
     * Clears values in batches of 100, calling intermediateCommit after each batch. For example,
     * 250 issues give batches of 100, 100 and 50, three commits, and then an empty batch ends the
     * loop. The loop only ends once every cleared issue has dropped out of getIssuesWithValues.
     */
    public void clearValuesSafe(final Entity __this__) {
        boolean notEmpty;
        do {
            notEmpty = false;
            // toListSequence copies the batch into a list first, so the issues to clear are fixed
            // before setValue changes what the query would return.
            Iterable<Entity> pack = Sequence.fromIterable(QueryOperations.take(((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField"))).getIssuesWithValues(__this__), 100)).toListSequence();
            if (!(QueryOperations.isEmpty(pack))) {
                notEmpty = true;
                Sequence.fromIterable(pack).visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                        ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__this__, "prototype"), "CustomFieldPrototype"))).setValue(it, null, AssociationSemantics.getToOne(__this__, "prototype"));
                    }
                });
                DnqUtils.getCurrentTransientSession().intermediateCommit();
            }
        } while (notEmpty);
    }


    /**
     * A single pass with no intermediate commit, unlike clearValuesSafe; the destructor calls it.
     */
    private void cleanup(final Entity __this__) {
        Sequence.fromIterable(((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField"))).getIssuesWithValues(__this__)).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__this__, "prototype"), "CustomFieldPrototype"))).setValue(it, null, AssociationSemantics.getToOne(__this__, "prototype"));
            }
        });
    }


    /**
     * Converts each string through the registered instance's createValueFromString and drops null
     * results. Input ["a", "b"] where "b" converts to null gives a one-element list; empty input
     * gives an empty list.
     */
    public Iterable<Object> createValueFromStringSequence(Iterable<String> values, final Entity __this__) {
        List<Object> vals = ListSequence.fromList(new ArrayList<Object>());
        for (String v : Sequence.fromIterable(values)) {
            Object val = ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField"))).createValueFromString(v, __this__);
            if (val != null) {
                ListSequence.fromList(vals).addElement(val);
            }
        }
        return vals;
    }


    /**
     * Does nothing here; getAdditionalParameters returns a new empty HashMap on every call.
     */
    public void setAdditionalParameters(Map<String, String> params, Entity __this__) {

    }


    public Map<String, String> getAdditionalParameters(Entity __this__) {
        return MapSequence.fromMap(new HashMap<String, String>());
    }


    /**
     * When an issue moves to project, its value is kept if canMoveValue allows it and set to null
     * otherwise.
     */
    public void moveValue(Entity issue, Entity project, Entity __this__) {
        if (!(((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField"))).canMoveValue(project, __this__))) {
            ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__this__, "prototype"), "CustomFieldPrototype"))).setValue(issue, null, AssociationSemantics.getToOne(__this__, "prototype"));
        }
    }


    /**
     * A null target gives false and the same project gives true. Any other project gives true only
     * if one of its "fields" has the same prototype: a field built from prototype P moving to a
     * project that also uses P keeps its value.
     */
    protected boolean canMoveValue(Entity project, Entity __this__) {
        if (EntityOperations.equals(project, null)) {
            return false;
        } else if (EntityOperations.equals(AssociationSemantics.getToOne(__this__, "project"), project)) {
            return true;
        }

        return !(QueryOperations.isEmpty(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(project, "fields")), "ProjectCustomField", new QueryTree.LinkEqual("prototype", AssociationSemantics.getToOne(__this__, "prototype")))));
    }


    /**
     * Uses the current user from CurrentUserResidence, the prototype's read permission and this
     * field's project; isWriteAccessible does the same with the write permission.
     */
    public boolean isReadAccessible(Entity __this__) {
        return ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField"))).isAccessible(AssociationSemantics.getToOne(AssociationSemantics.getToOne(__this__, "prototype"), "readPermission"), CurrentUserResidence.getResident(), __this__);
    }


    public boolean isWriteAccessible(Entity __this__) {
        return ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField"))).isAccessible(AssociationSemantics.getToOne(AssociationSemantics.getToOne(__this__, "prototype"), "writePermission"), CurrentUserResidence.getResident(), __this__);
    }


    public boolean isAccessible(boolean read, Entity __this__) {
        return (read ? ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField"))).isReadAccessible(__this__) : ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(__this__, "ProjectCustomField"))).isWriteAccessible(__this__));
    }


    /**
     * Checks the permission only in this field's own project.
     */
    private boolean isAccessible(Entity permission, Entity user, Entity __this__) {
        return ((UserImpl) (DnqUtils.getPersistentClassInstance(user, "User"))).hasPermission(permission, AssociationSemantics.getToOne(__this__, "project"), user);
    }

    /**
     * Every new project field gets "Undefined" as its nullValueText. Both collections are set from
     * their owner's side, so the project's "fields" (used by canMoveValue) and the prototype's
     * "instances" both include the entity.
     */
    public static Entity constructor(Entity project, Entity prototype, Entity _entity) {
        Entity entity;
        if (EntityOperations.equals(_entity, null)) {
            entity = DnqUtils.getCurrentTransientSession().newEntity("ProjectCustomField");
        } else {
            entity = _entity;
        }
        PrimitiveAssociationSemantics.set(entity, "nullValueText", "Undefined", String.class);
        AggregationAssociationSemantics.setManyToOne(project, "fields", "project", entity);
        UndirectedAssociationSemantics.setManyToOne(prototype, "instances", "prototype", entity);
        return entity;
    }

    /**
     * Lazy filter: each field is checked against the given user's read or write permission when
     * the result is iterated.
     */
    public static Iterable<Entity> applyPermissions(Iterable<Entity> customFields, final Entity user, final boolean read) {
        // Each field's permission is read from its own prototype, and the check is for the given
        // user, not the current resident that isReadAccessible uses.
        return Sequence.fromIterable(customFields).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
                return ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(it, "ProjectCustomField"))).isAccessible(AssociationSemantics.getToOne(AssociationSemantics.getToOne(it, "prototype"), (read ? "readPermission" : "writePermission")), user, it);
            }
        });
    }

    /**
     * read defaults to true, so this filters by read permission.
     */
    public static Iterable<Entity> applyPermissions(Iterable<Entity> customFields, Entity user) {
        return applyPermissions(customFields, user, true);
    }
}
