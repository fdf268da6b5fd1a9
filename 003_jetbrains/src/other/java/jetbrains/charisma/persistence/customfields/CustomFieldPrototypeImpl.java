/*
 * Holds the behaviour of a custom field prototype: its name, a generated id, a type name, read and
 * write permissions, and an "instances" link to the ProjectCustomField entities that bind it to
 * projects. Every value operation resolves a CustomFieldType from typeName through the
 * "customTypesManager" bean and hands the work to it, passing this prototype along. Access checks
 * intersect the projects that have an instance of the prototype with the projects the user holds
 * under the prototype's read or write permission. The constructors set the default permissions and
 * the name before the id, because the id is built from the name; the typed overloads then add
 * typeName. Calls between methods go through the instance registered by run, not through this.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldTypeManager;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;

public class CustomFieldPrototypeImpl extends BasePersistentClass {

    public void run() {
        DnqUtils.setPersistentClassInstance("CustomFieldPrototype", this);
    }

    /**
     * Static and not final, so one value is shared by all instances. A name "Priority" with a
     * custom field number of 7 gives the id "__CUSTOM_FIELD__Priority_7".
     */
    private static String CUSTOM_FIELD_PREFIX = "__CUSTOM_FIELD__";

    /**
     * Builds "name[id]"; the example above would give "Priority[__CUSTOM_FIELD__Priority_7]".
     */
    public String getNameWithId(Entity __this__) {
        return new StringBuilder((String) PrimitiveAssociationSemantics.get(__this__, "name", String.class, null)).append("[").append(((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(__this__, "CustomFieldPrototype"))).getId(__this__)).append("]").toString();
    }

    /**
     * One private permission is enough: a private read permission or a private update permission
     * each makes this return true.
     */
    public boolean isPrivate(Entity __this__) {
        return EntityOperations.equals(AssociationSemantics.getToOne(__this__, "readPermission"), PermissionImpl.PRIVATE_READ_ISSUE) || EntityOperations.equals(AssociationSemantics.getToOne(__this__, "writePermission"), PermissionImpl.PRIVATE_UPDATE_ISSUE);
    }

    /**
     * The type is looked up again on every call, with no caching. When a prototype is made from a
     * CustomFieldType, typeName holds that type's class name.
     */
    public CustomFieldType getType(Entity __this__) {
        return ((CustomFieldTypeManager) ServiceLocator.getBean("customTypesManager")).getType(((String) PrimitiveAssociationSemantics.get(__this__, "typeName", String.class, null)));
    }

    /**
     * The wrapper comes from the resolved type and is built for i and the given project field.
     */
    public CustomFieldWrapper getWrapper(Entity i, Entity field, Entity __this__) {
        return ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(__this__, "CustomFieldPrototype"))).getType(__this__).getFieldWrapper(i, field);
    }

    /**
     * Filters this prototype's instances down to the ones whose "project" link equals project and
     * takes the first. setValueChecked reads a null result as the project not having this field.
     */
    public Entity getProjectCustomField(Entity project, Entity __this__) {
        return QueryOperations.getFirst(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(__this__, "instances")), "ProjectCustomField", new QueryTree.LinkEqual("project", project)));
    }

    /**
     * Distinct projects across all instances; several instances in one project count as one.
     */
    public Iterable<Entity> getProjects(Entity __this__) {
        return QueryOperations.selectDistinct(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(__this__, "instances")), "project");
    }

    /**
     * Projects that have this field and where the user holds the read permission (read true) or
     * the write permission (read false).
     */
    public Iterable<Entity> getAccessibleProjects(Entity user, boolean read, Entity __this__) {
        return QueryOperations.intersect(((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(__this__, "CustomFieldPrototype"))).getProjects(__this__), ((UserImpl) (DnqUtils.getPersistentClassInstance(user, "User"))).getProjects((read ? AssociationSemantics.getToOne(__this__, "readPermission") : AssociationSemantics.getToOne(__this__, "writePermission")), user));
    }

    /**
     * This method and the value methods below pass straight through to the CustomFieldType,
     * reordering the arguments so this prototype comes second, as in type.setValue(i, prototype,
     * value).
     */
    public void setValue(Entity i, Object value, Entity __this__) {
        ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(__this__, "CustomFieldPrototype"))).getType(__this__).setValue(i, __this__, value);
    }

    public void setValues(Entity i, Iterable<Object> values, Entity __this__) {
        ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(__this__, "CustomFieldPrototype"))).getType(__this__).setValues(i, __this__, values);
    }

    /**
     * Writes only when i's "project" has an instance of this prototype; otherwise it throws
     * CustomFieldAccessException, naming the id that IssueImpl reports for i.
     */
    public void setValueChecked(Entity i, Object value, Entity __this__) {
        if (!EntityOperations.equals(((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(__this__, "CustomFieldPrototype"))).getProjectCustomField(AssociationSemantics.getToOne(i, "project"), __this__), null)) {
            ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(__this__, "CustomFieldPrototype"))).setValue(i, value, __this__);
        } else {
            throw new CustomFieldAccessException(("Can't set value for issue " + ((IssueImpl) (DnqUtils.getPersistentClassInstance(i, "Issue"))).getId(i) + ". Project hasn't access to field type"));
        }
    }

    public Object getValue(Entity i, Entity __this__) {
        return ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(__this__, "CustomFieldPrototype"))).getType(__this__).getValue(i, __this__);
    }

    public Iterable<Object> getValues(Entity i, Entity __this__) {
        return ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(__this__, "CustomFieldPrototype"))).getType(__this__).getValues(i, __this__);
    }

    /**
     * ProjectCustomFieldImpl.getIssuesWithValues passes null as value here and subtracts the
     * result from all of a project's issues.
     */
    public Iterable<Entity> filterIssues(Iterable<Entity> issues, Object value, Entity __this__) {
        return ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(__this__, "CustomFieldPrototype"))).getType(__this__).filterIssues(issues, __this__, value);
    }

    public String getId(Entity __this__) {
        return (String) PrimitiveAssociationSemantics.get(__this__, "id", String.class, null);
    }

    /**
     * Assigns an id only while it is null, so the id stays as first built even if the name changes
     * later. A reused entity that already has an id keeps it.
     */
    public void updateId(Entity __this__) {
        if (((String) PrimitiveAssociationSemantics.get(__this__, "id", String.class, null)) == null) {
            PrimitiveAssociationSemantics.set(__this__, "id", CUSTOM_FIELD_PREFIX + (String) PrimitiveAssociationSemantics.get(__this__, "name", String.class, null) + "_" + ((ApplicationMetaDataImpl) (DnqUtils.getPersistentClassInstance(ApplicationMetaDataImpl.getInstance(), "ApplicationMetaData"))).getCustomFieldNumber(ApplicationMetaDataImpl.getInstance()), String.class);
        }
    }

    /**
     * Computes the same sets as getAccessibleProjects, inline, and narrows them further to
     * projects. It is true when at least one project lies in all three sets: the given projects,
     * those that have this field, and those the user may access under the chosen permission.
     */
    public boolean isAccessibleIn(Iterable<Entity> projects, Entity byUser, boolean read, Entity __this__) {
        Iterable<Entity> fieldProjects = QueryOperations.selectDistinct(new StaticTypedIterableDecorator("ProjectCustomField", AssociationSemantics.getToMany(__this__, "instances")), "project");
        Iterable<Entity> accessibleProjects = ((UserImpl) (DnqUtils.getPersistentClassInstance(byUser, "User"))).getProjects((read ? AssociationSemantics.getToOne(__this__, "readPermission") : AssociationSemantics.getToOne(__this__, "writePermission")), byUser);
        return !(QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.intersect(projects, fieldProjects), accessibleProjects)));
    }

    /**
     * The defaults are READ_ISSUE and UPDATE_ISSUE. The name is set before updateId because the id
     * is built from it.
     */
    public static Entity constructor(String name, Entity _entity) {
        Entity entity;
        if (EntityOperations.equals(_entity, null)) {
            entity = DnqUtils.getCurrentTransientSession().newEntity("CustomFieldPrototype");
        } else {
            entity = _entity;
        }
        DirectedAssociationSemantics.setToOne(entity, "readPermission", PermissionImpl.READ_ISSUE);
        DirectedAssociationSemantics.setToOne(entity, "writePermission", PermissionImpl.UPDATE_ISSUE);
        PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
        ((CustomFieldPrototypeImpl) (DnqUtils.getPersistentClassInstance(entity, "CustomFieldPrototype"))).updateId(entity);
        return entity;
    }

    /**
     * typeName is set after the base constructor, so the id does not depend on it.
     */
    public static Entity constructor(String name, String typeName, Entity _entity) {
        Entity entity = constructor(name, _entity);
        PrimitiveAssociationSemantics.set(entity, "typeName", typeName, String.class);
        return entity;
    }

    /**
     * Stores the type's class name as typeName, the same string that filterByType and getType
     * match on.
     */
    public static Entity constructor(String name, CustomFieldType type, Entity _entity) {
        Entity entity = constructor(name, type.getClass().getName(), _entity);
        return entity;
    }

    public static Iterable<Entity> filterByType(Iterable<Entity> customFieldPrototypes, CustomFieldType type) {
        return new TreeKeepingEntityIterable(customFieldPrototypes, "CustomFieldPrototype", new QueryTree.PropertyEqual("typeName", type.getClass().getName()));
    }

    /**
     * Compares field values of any kind. Two iterables are equal when nothing in e is missing from
     * o and their sizes match, so {A, B} equals {B, A}. An iterable compared with a non-iterable
     * is false. An Entity in e is compared with EntityOperations.equals. Anything else goes to
     * ObjectUtils.equals, which is null-safe, so two nulls are equal.
     */
    public static boolean equals(Object e, Object o) {
        boolean equal = false;
        if ((e instanceof Iterable) || (o instanceof Iterable)) {
            if ((e instanceof Iterable) && (o instanceof Iterable)) {
                // These are unchecked casts: the elements are taken to be entities, and nothing
                // here checks it.
                Iterable<Entity> eIterable = (Iterable<Entity>) e;
                Iterable<Entity> oIterable = (Iterable<Entity>) o;
                equal = QueryOperations.isEmpty(QueryOperations.exclude(eIterable, oIterable)) && QueryOperations.getSize(eIterable) == QueryOperations.getSize(oIterable);
            } else {
                equal = false;
            }
        } else if (e instanceof Entity) {
            equal = EntityOperations.equals((Entity) e, o);
        } else {
            equal = ObjectUtils.equals(e, o);
        }
        return equal;
    }
}
