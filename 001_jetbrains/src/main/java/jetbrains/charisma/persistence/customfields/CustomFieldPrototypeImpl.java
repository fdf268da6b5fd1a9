/*
 * Implements the persistent behaviour of custom field prototypes, the global definitions of which
 * each project holds per-project instances. Creation assigns a default visibility, a permanent id
 * and an ordinal. A pre-flush trigger validates the name and aliases. Value reads, writes and
 * issue filtering are passed to the field's CustomFieldType. Static helpers clone a prototype,
 * move projects from one prototype to another while converting every issue's values, and delete a
 * prototype after clearing its values. These bulk operations suspend the rule engine for the
 * current thread and commit in intermediate steps.
 */
package jetbrains.charisma.persistence.customfields;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.plugins.CustomFieldWrapper;
import jetbrains.charisma.refactoring.RefactoringUtil;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.charisma.smartui.parser.filterCreator.CustomFieldNode;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.PersistentEntityStore;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinksEqualDecorator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"UnusedDeclaration"})
public class CustomFieldPrototypeImpl extends AbstractCustomFieldPrototypeImpl {

  // Entity type key under which this instance is registered and looked up through
  // DnqUtils.getPersistentClassInstance.
  private static String __ENTITY_TYPE__ = "CustomFieldPrototype";
  private static final String CUSTOM_FIELD_PREFIX = "__CUSTOM_FIELD__";
  // Characters rejected in names and aliases by the flush trigger; isValidName checks its own,
  // wider set.
  public static final String RESTRICTED_CHARACTERS = ":";
  protected static Log log = LogFactory.getLog(CustomFieldPrototypeImpl.class);

  @Override
  public void run() {
    // Registers this object as the handler for the entity type, so that calls to
    // getPersistentClassInstance for "CustomFieldPrototype" return it.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String name, CustomFieldType type, String __ENTITY_TYPE__) {
    Entity entity = super._constructor(name, type, __ENTITY_TYPE__);
    PrimitiveAssociationSemantics.set(entity, "defaultVisibility", Boolean.valueOf(true), Boolean.class);
    // The id is built from the name, so it must be assigned after super._constructor has stored
    // that name.
    updateId(entity);
    // The ordinal becomes the number of prototypes the query returns at this moment, which places
    // the new field after those already present.
    int size = QueryOperations.getSize(QueryOperations.queryGetAll("CustomFieldPrototype"));
    PrimitiveAssociationSemantics.set(entity, "ordinal", Integer.valueOf(size), Integer.class);
    return entity;
  }

  @Override
  public void executeBeforeFlushTrigger(Entity __entity__) {
    super.executeBeforeFlushTrigger(__entity__);
    // Trimming and the predefined-name check run only for new entities or changed names, so an
    // unchanged stored name is not checked again here.
    if (EntityOperations.isNew(__entity__) || EntityOperations.hasChanges((TransientEntity) __entity__, "name")) {
      PrimitiveAssociationSemantics.set(__entity__, "name", trimOrNull(PrimitiveAssociationSemantics.get(__entity__, "name", String.class, null)), String.class);
      // The check runs on the trimmed name, so " Priority " is caught the same way as "Priority"
      // whenever that is a predefined field name.
      if (PredefinedField.isPredefinedFieldName(PrimitiveAssociationSemantics.get(__entity__, "name", String.class, null))) {
        // A removed entity cannot be attached to the validation error, so it is reported without
        // the entity; otherwise the entity is passed along with the message.
        throw EntityOperations.isRemoved(__entity__) ? new ConstraintsValidationException(new UserConstraintValidationException("You can't use name [ " + PrimitiveAssociationSemantics.get(__entity__, "name", String.class, null) + " ] for custom field, as it is already used for predefined field.")) : new ConstraintsValidationException(new UserConstraintValidationException("You can't use name [ " + PrimitiveAssociationSemantics.get(__entity__, "name", String.class, null) + " ] for custom field, as it is already used for predefined field.", ((TransientEntity) __entity__)));
      }
    }
    // Unlike the name check above, this runs on every flush, whether or not the name changed.
    if (!StringUtils.containsNone(PrimitiveAssociationSemantics.get(__entity__, "name", String.class, null), RESTRICTED_CHARACTERS)) {
      throw EntityOperations.isRemoved(__entity__) ? new ConstraintsValidationException(new UserConstraintValidationException("Character \":\" is not allowed in a field name")) : new ConstraintsValidationException(new UserConstraintValidationException("Character \":\" is not allowed in a field name", ((TransientEntity) __entity__)));
    }
    // Each alias produced by AliasTokenizer from the stored aliases string is checked separately,
    // and the offending alias is named in the error.
    for (String alias : Sequence.fromIterable(new AliasTokenizer(PrimitiveAssociationSemantics.get(__entity__, "aliases", String.class, null)))) {
      if (!StringUtils.containsNone(alias, RESTRICTED_CHARACTERS)) {
        throw EntityOperations.isRemoved(__entity__) ? new ConstraintsValidationException(new UserConstraintValidationException("Character \":\" is not allowed in a field alias \"" + alias + "\"")) : new ConstraintsValidationException(new UserConstraintValidationException("Character \":\" is not allowed in a field alias \"" + alias + "\"", ((TransientEntity) __entity__)));
      }
    }
    // An absent autoAttached value reads as false. Only auto-attached fields have their defaults
    // checked by the type.
    if (PrimitiveAssociationSemantics.get(__entity__, "autoAttached", Boolean.class, Boolean.valueOf(false)).booleanValue()) {
      getType(__entity__).checkAutoAttachedConstraints(AssociationSemantics.getToOne(__entity__, "defaults"));
    }
  }

  // Getters
  public String getNameWithId(final Entity __entity__) {
    // For example, name "Priority" and id "__CUSTOM_FIELD__Priority_3" give
    // "Priority[__CUSTOM_FIELD__Priority_3]".
    return new StringBuilder(PrimitiveAssociationSemantics.get(__entity__, "name", String.class, null)).append("[").append(getId(__entity__)).append("]").toString();
  }

  // Methods
  public Iterable<FieldAlias> getAliases(int initialValue, final Entity __entity__) {
    // initialValue is passed unchanged to AliasTokenizer.toFieldAliases.
    return new AliasTokenizer(PrimitiveAssociationSemantics.get(__entity__, "aliases", String.class, null)).toFieldAliases(initialValue);
  }

  public boolean isPrivate(final Entity __entity__) {
    // A field is private if either its read permission is PRIVATE_READ_ISSUE or its write
    // permission is PRIVATE_UPDATE_ISSUE; one of the two is enough.
    return Permission.PRIVATE_READ_ISSUE.name().equals(PrimitiveAssociationSemantics.get(__entity__, "readPermissionName", String.class, null)) || Permission.PRIVATE_UPDATE_ISSUE.name().equals(PrimitiveAssociationSemantics.get(__entity__, "writePermissionName", String.class, null));
  }

  public CustomFieldWrapper getWrapper(Entity issue, Entity field, final Entity __entity__) {
    return getType(__entity__).getFieldWrapper(issue, field);
  }

  public Entity getProjectCustomField(Entity project, final Entity __entity__) {
    // Returns the first of this prototype's instances that is linked to the given project.
    return QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(__entity__, "instances"), "ProjectCustomField", new LinkEqual("project", project)));
  }

  public Iterable<Entity> getProjects(final Entity __entity__) {
    // Each project appears once, however many instances point at it.
    return QueryOperations.selectDistinct(AssociationSemantics.getToMany(__entity__, "instances"), "project");
  }

  public Iterable<Entity> getAccessibleProjects(Entity user, boolean forRead, final Entity __entity__) {
    // Projects that use this field and in which the user holds the read or write permission named
    // on the field, chosen by forRead.
    return QueryOperations.intersect(getProjects(__entity__), ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getProjects(Permission.valueOf((String) PrimitiveAssociationSemantics.get(__entity__, (forRead ? "readPermissionName" : "writePermissionName"), String.class, null)), user));
  }

  public boolean isEditAccessible(final Entity __entity__) {
    // True when no project using this field fails ProjectImpl.isEditAccessible. A field used in no
    // project is therefore editable.
    Iterable<Entity> usedInProjects = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(__entity__, "CustomFieldPrototype")).getProjects(__entity__);
    return QueryOperations.isEmpty(Sequence.fromIterable((usedInProjects)).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(((ProjectImpl) DnqUtils.getPersistentClassInstance(it, "Project")).isEditAccessible(it));
      }
    }));
  }

  public void setValue(Entity issue, Object value, final Entity __entity__) {
    getType(__entity__).setValue(issue, __entity__, value);
  }

  @SuppressWarnings("unchecked")
  public void setValues(Entity issue, Iterable<?> values, final Entity __entity__) {
    getType(__entity__).setValues(issue, __entity__, (Iterable<Object>) values);
  }

  @Override
  public Object getValue(Entity issue, final Entity __entity__) {
    return getType(__entity__).getValue(issue, __entity__);
  }

  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Object targetValue, final Entity __entity__) {
    return getType(__entity__).filterIssues(issues, __entity__, targetValue);
  }

  // The id is written only once. Renaming the field later leaves it unchanged, e.g. a field
  // created as "Priority" with counter 7 keeps "__CUSTOM_FIELD__Priority_7".
  public void updateId(final Entity __entity__) {
    if (PrimitiveAssociationSemantics.get(__entity__, "id", String.class, null) == null) {
      // The numeric suffix comes from the applicationMetaData bean's getCustomFieldNumber, which
      // separates ids of fields that were created with the same name.
      PrimitiveAssociationSemantics.set(__entity__, "id", CUSTOM_FIELD_PREFIX + PrimitiveAssociationSemantics.get(__entity__, "name", String.class, null) + "_" + (((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance((Entity) ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getCustomFieldNumber((Entity) ServiceLocator.getBean("applicationMetaData"))), String.class);
    }
  }

  public boolean isAccessibleIn(Iterable<Entity> projects, Entity byUser, boolean forRead, final Entity __entity__) {
    Iterable<Entity> fieldProjects = QueryOperations.selectDistinct(AssociationSemantics.getToMany(__entity__, "instances"), "project");
    Iterable<Entity> accessibleProjects = ((UserImpl) DnqUtils.getPersistentClassInstance(byUser, "User")).getProjects(Permission.valueOf((String) PrimitiveAssociationSemantics.get(__entity__, (forRead ? "readPermissionName" : "writePermissionName"), String.class, null)), byUser);
    // True only if at least one project lies in all three sets: the given projects, the projects
    // using this field, and the projects where the user has the required permission.
    return !(QueryOperations.isEmpty(QueryOperations.intersect(QueryOperations.intersect(projects, fieldProjects), accessibleProjects)));
  }

  public boolean isMultivalue(final Entity __entity__) {
    CustomFieldNode node = CustomFieldNode.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), __entity__);
    // A field that cannot be found in the prefix trees counts as single-valued.
    return (node == null) ? false : node.getField().isMultivalue();
  }

  // Order matters. Removal and unregistration run while typeName still holds the old type. Each
  // getType call is made afresh, so the two calls after the typeName write work with the new type.
  public void changeType(CustomFieldType newType, final Entity __entity__) {
    getType(__entity__).removeFieldFromPrefixTrees(__entity__);
    getType(__entity__).unregisterAssocation(__entity__);

    PrimitiveAssociationSemantics.set(__entity__, "typeName", newType.getClass().getName(), String.class);

    getType(__entity__).registerAssociation(__entity__);
    getType(__entity__).addFieldToPrefixTrees(__entity__);
  }

  /**
   * Clones prototype for yet to be created prototype from the original and replaces all references to specified projects
   *
   * @param newPrototypeName new prototype name
   * @param projects         projects to be moved to cloned prototype
   */
  public void clone(String newPrototypeName, Iterable<Entity> projects, final Entity __entity__) {
    // The clone is committed before projects are moved, so the new prototype exists when
    // per-project fields are cloned onto it.
    Entity clonedPrototype = clone(newPrototypeName, __entity__);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    moveProjects(projects, __entity__, clonedPrototype);
  }

  /**
   * Creates clone of prototype with the same type
   *
   * @param newPrototypeName name of new prototype
   * @return cloned prototype
   */
  public Entity clone(String newPrototypeName, final Entity __entity__) {
    return createModifiedClone(newPrototypeName, getType(__entity__), __entity__);
  }

  /**
   * Creates a clone of prototype with different type
   *
   * @param newPrototypeName new prototype name
   * @param newPrototypeType new prototype type, in which provided prototype is to be transformed
   * @return cloned prototype
   */
  public Entity createModifiedClone(String newPrototypeName, CustomFieldType newPrototypeType, final Entity __entity__) {
    Entity result = constructor(newPrototypeName, newPrototypeType);
    // Defaults are copied only when the source has them; permissions, visibility and the
    // auto-attach flag are always copied.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(__entity__, "defaults"), null))) {
      ((CustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(__entity__, "defaults"), "CustomFieldDefaults")).clone(result, AssociationSemantics.getToOne(__entity__, "defaults"));
    }
    DirectedAssociationSemantics.setToOne(result, "readPermission", AssociationSemantics.getToOne(__entity__, "readPermission"));
    DirectedAssociationSemantics.setToOne(result, "writePermission", AssociationSemantics.getToOne(__entity__, "writePermission"));
    PrimitiveAssociationSemantics.set(result, "defaultVisibility", PrimitiveAssociationSemantics.get(__entity__, "defaultVisibility", Boolean.class, null), Boolean.class);
    PrimitiveAssociationSemantics.set(result, "autoAttached", PrimitiveAssociationSemantics.get(__entity__, "autoAttached", Boolean.class, Boolean.valueOf(false)), Boolean.class);
    return result;
  }

  // Constructors
  public static Entity constructor(String localName, CustomFieldType type) {
    // Static entry point that reaches the registered instance, so that overrides of _constructor
    // in that instance apply.
    return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(localName, type, __ENTITY_TYPE__);
  }

  // Functions
  public static Iterable<Entity> filterByType(Iterable<Entity> elements, final CustomFieldType type) {
    // Matches on the fully qualified class name of the type object stored in typeName.
    return QueryOperations.query(elements, "CustomFieldPrototype", new PropertyEqual("typeName", type.getClass().getName()));
  }

  public static Iterable<Entity> getFieldsByTypeForProject(Entity project, CustomFieldType type) {
    return filterByType(QueryOperations.selectDistinct(QueryOperations.query(null, "ProjectCustomField", new LinkEqual("project", project)), "prototype"), type);
  }

  /**
   * Prototypes of the type that the project does not use yet.
   */
  public static Iterable<Entity> getFieldsByTypeForOtherProjects(Entity project, CustomFieldType type) {
    // All prototypes of the type, minus those already linked to the project through a
    // ProjectCustomField.
    return QueryOperations.exclude(filterByType(QueryOperations.queryGetAll("CustomFieldPrototype"), type), getFieldsByTypeForProject(project, type));
  }

  /**
   * Names may not contain any of the characters ":</>".
   */
  public static boolean isValidName(String name) {
    // A null name is invalid; for example "a:b" and "x/y" are rejected.
    return name != null && !(StringUtils.containsAny(name, ":</>"));
  }

  public static Iterable<Entity> filterPrivate(Iterable<Entity> prototypes) {
    return Sequence.fromIterable(prototypes).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "CustomFieldPrototype")).isPrivate(it);
      }
    });
  }

  /**
   * Removes the prototype with its values in every project.
   */
  public static void remove(Entity prototype) {
    // Deletion always goes through clearValuesAndDelete, so values are cleared first.
    clearValuesAndDelete(prototype);
  }

  // Compares field values. Single entities use EntityOperations.equals, other scalars
  // ObjectUtils.equals (null equals null). Two iterables are equal when left minus right is empty
  // and the sizes match; e.g. [A,B] and [B,A] give true. One iterable against a non-iterable gives
  // false.
  public static boolean equals(Object a, Object b) {
    boolean result;
    if (!((a instanceof Iterable || b instanceof Iterable))) {
      if (a instanceof Entity) {
        result = EntityOperations.equals((Entity) a, b);
      } else {
        result = ObjectUtils.equals(a, b);
      }
    } else if (a instanceof Iterable && b instanceof Iterable) {
      Iterable<Entity> left = (Iterable<Entity>) a;
      Iterable<Entity> right = (Iterable<Entity>) b;
      result = QueryOperations.isEmpty(QueryOperations.exclude(left, right)) && QueryOperations.getSize(left) == QueryOperations.getSize(right);
    } else {
      result = false;
    }
    return result;
  }

  public static void clearValuesAndDelete(Entity prototype) {
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      // The instances are copied into a list before visiting, so the iteration does not run over
      // the live association while values are cleared.
      Sequence.fromIterable(AssociationSemantics.getToMany(prototype, "instances")).toListSequence().visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(it, "ProjectCustomField")).clearValuesSafe(it);
        }
      });
      // A RemovedCustomFieldPrototype record is created from the prototype while it still exists,
      // before the removal.
      RemovedCustomFieldPrototypeImpl.constructor(prototype);
      EntityOperations.remove(prototype);
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  public static void moveProjects(Iterable<Entity> projects, final Entity from, final Entity to) {
    // Moves values unchanged by passing an identity converter.
    moveProjects(projects, from, to, new _FunctionTypes._return_P1_E0<Iterable<Object>, Iterable<Object>>() {
      public Iterable<Object> invoke(Iterable<Object> it) {
        return it;
      }
    });
  }

  /**
   * valuesConverter turns the values read under the old field into the values set under the new one.
   */
  public static void moveProjects(Iterable<Entity> projects, final Entity from, final Entity to, final _FunctionTypes._return_P1_E0<? extends Iterable<Object>, ? super Iterable<Object>> valuesConverter) {
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();

      // Per project: clone the old project field onto the target prototype, run the replace
      // handlers, drop the old field, then migrate issue values in batches.
      for (final Entity p : Sequence.fromIterable(projects)) {
        final Entity oldProjectField = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(p, "fields"), "ProjectCustomField", new LinkEqual("prototype", from)));
        final Entity newField = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(oldProjectField, "ProjectCustomField")).clone(to, oldProjectField);
        // The original canBeEmpty is saved and forced to true so that issues without a value yet
        // do not break constraints during migration. It is restored at the end of each project's
        // pass.
        boolean canBeEmpty = PrimitiveAssociationSemantics.get(newField, "canBeEmpty", Boolean.class, null).booleanValue();
        PrimitiveAssociationSemantics.set(newField, "canBeEmpty", Boolean.valueOf(true), Boolean.class);
        // Each registered handler receives the old and new field while both exist, before the old
        // one is removed.
        ListSequence.fromList(((CustomFieldCloneHandlers) ServiceLocator.getBean("customFieldReplaceHandlers")).getHandlers()).visitAll(new IVisitor<CustomFieldReplaceHandler>() {
          public void visit(CustomFieldReplaceHandler it) {
            it.processReplace(oldProjectField, newField);
          }
        });
        // detach the old field from its project before removing it
        AggregationAssociationSemantics.setManyToOne(null, "fields", "project", oldProjectField);
        EntityOperations.remove(oldProjectField);
        // Committing here makes the field removal visible to the batched queries below.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
        // Holds the first issue of the previous batch across invocations of the closure.
        final Entity[] lastFirst = new Entity[1];
        RefactoringUtil.doUnit("Converted %d issues from project " + PrimitiveAssociationSemantics.get(p, "name", String.class, "<noname>"), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
          public Integer invoke(Integer count) {
            int countProcessed = 0;
            // Selects at most count issues: those not returned by from's filter for a null target,
            // then restricted to those that the filter for to returns for a null target. Each
            // processed issue then gets its from-value cleared and its to-value set, so it should
            // drop out of the next batch.
            Iterable<Entity> issuesToProcess = QueryOperations.take(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(to, "CustomFieldPrototype")).filterIssues(QueryOperations.exclude(AssociationSemantics.getToMany(p, "issues"), ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(from, "CustomFieldPrototype")).filterIssues(AssociationSemantics.getToMany(p, "issues"), null, from)), null, to), count);
            boolean first = true;
            for (Entity issue : Sequence.fromIterable(issuesToProcess)) {
              if (first) {
                // When a batch starts with the same issue as the previous one, the entity iterable
                // cache is cleared so that the next query is evaluated afresh.
                if (EntityOperations.equals(lastFirst[0], issue)) {
                  ((PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore")).getEntityIterableCache().clear();
                  if (log.isWarnEnabled()) {
                    log.warn("This is a message showing workaround for refactoring looping bug on " + issue);
                  }
                }
                first = false;
                lastFirst[0] = issue;
              }
              ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(to, "CustomFieldPrototype")).setValues(issue, valuesConverter.invoke(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(from, "AbstractCustomFieldPrototype")).getValues(issue, from)), to);
              ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(from, "CustomFieldPrototype")).setValue(issue, null, from);
              countProcessed++;
            }
            return countProcessed;
          }
        }, "Clone custom field");
        // Restores the canBeEmpty value saved before migration.
        PrimitiveAssociationSemantics.set(newField, "canBeEmpty", Boolean.valueOf(canBeEmpty), Boolean.class);
      }
    } finally {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
    }
  }

  public static Entity findPrototype(String pName) {
    // Name match is exact; if several prototypes match, only the first found is returned.
    return QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", pName)));
  }

  public static Entity findProjectCustomField(Iterable<Entity> fields, String prototypeId) {
    // Matches fields through their prototype link, comparing the prototype's id property rather
    // than its name.
    return QueryOperations.getFirst(QueryOperations.query(fields, "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("id", prototypeId), "CustomFieldPrototype")));
  }

  public static String trimOrNull(String s) {
    // For example " Due " becomes "Due"; null stays null.
    return null == s ? null : s.trim();
  }
}
