/*
 * Defines the persistent behaviour of the "UserCustomFieldDefaults" entity, which holds a custom
 * field prototype's default users bundle, an attach-bundle policy byte and an ordered list of
 * default users. Before each flush, a trigger checks that the policy, the bundle and the default
 * users agree, and throws a localized constraint exception when they don't. When defaults are
 * applied to a project field, the policy decides whether that field gets the same bundle, a copy
 * of it or a fresh one, and it always receives the default users in order. The "defaultValues"
 * order is kept by a per-entity counter that is stepped by 256 for each added user and stamped on
 * that user. Clone, presentation and policy accessors read and write the same properties.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.customfields.plugin.CustomFieldTypeEditors;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IterableUtils;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.util.ContentBuilder;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;
import webr.framework.url.UrlUtil;

public class UserCustomFieldDefaultsImpl extends CustomFieldDefaultsImpl {
  /**
   * Registry key under which run() stores this instance and the static constructors look it up, so
   * run() must execute before either constructor is used.
   */
  private static String __ENTITY_TYPE__ = "UserCustomFieldDefaults";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Builds the entity through the superclass's one-argument constructor and then links it to the
   * given bundle.
   */
  protected Entity _constructor(Entity bundle, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "bundle", bundle);
    return entity;
  }

  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    // A new entity without a bundle starts with policy 0, which isClone and apply also assume when
    // the value is unset.
    PrimitiveAssociationSemantics.set(entity, "attachBundlePolicy", Byte.valueOf((byte)0), Byte.class);
    return entity;
  }

  /**
   * Order matters here: a removed bundle is unlinked first, so the policy checks below treat it as
   * absent instead of failing on a dead bundle.
   */
  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null)) && EntityOperations.isRemoved(AssociationSemantics.getToOne(entity, "bundle"))) {
      DirectedAssociationSemantics.setToOne(entity, "bundle", null);
    }
    // Policy 2 makes a new bundle on apply, so there must be no default bundle and no default
    // users, since those would belong to a bundle that is never attached.
    if (nullSafeEquals(PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, null), (byte)2)) {
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null))) {
        // Both branches throw the same message, with the bundle name as {0}. When the entity
        // itself is being removed, the exception is built without the entity; otherwise the entity
        // is attached as a TransientEntity.
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserCustomFieldDefaults.Can_t_have_create_new_attach_policy_and_not_null_default_bundle_Current_bundle_is_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null)}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserCustomFieldDefaults.Can_t_have_create_new_attach_policy_and_not_null_default_bundle_Current_bundle_is_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null)}), (TransientEntity)entity)));
      }
      if (!(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))))) {
        // The message lists the logins of all default users, in their stored order and joined with
        // ", ". A user whose login is unset shows as "<no user>".
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserCustomFieldDefaults.Can_t_have_create_new_attach_policy_and_not_empty_default_values_Current_values_are_{0}", new Object[]{IterableUtils.join(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return (String)(PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>"));
            }
          }), ", ")}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserCustomFieldDefaults.Can_t_have_create_new_attach_policy_and_not_empty_default_values_Current_values_are_{0}", new Object[]{IterableUtils.join(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return (String)(PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>"));
            }
          }), ", ")}), (TransientEntity)entity)));
      }
    } else if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null))) {
      // With any other policy and a bundle set, every default user must belong to that bundle's
      // users. For example, bundle {alice, bob} with defaults [bob] passes, while defaults [bob,
      // carol] fails.
      if (!(Sequence.fromIterable(((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(entity, "bundle"))).containsSequence(Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)))))) {
        // Only the offending users are named: the defaults minus the bundle's users. For bundle
        // {alice, bob} and defaults [bob, carol] the message gets "carol" as {1}.
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserCustomFieldDefaults.Wrong_prototype_default_values_Bundle_{0}_doesn_t_contain_users_{1}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null), IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)), ((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(entity, "bundle")))).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return (String)(PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>"));
            }
          }), ", ")}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserCustomFieldDefaults.Wrong_prototype_default_values_Bundle_{0}_doesn_t_contain_users_{1}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null), IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)), ((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(entity, "bundle")))).select(new ISelector<Entity, String>() {
            public String select(Entity it) {
              return (String)(PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>"));
            }
          }), ", ")}), (TransientEntity)entity)));
      }
    } else if (nullSafeEqualsOther(PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, null), (byte)1)) {
      // Reached only when no bundle is set and the policy isn't 2. Policy 1 would clone a missing
      // bundle, so it is rejected, while policy 0 with no bundle passes.
      throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserCustomFieldDefaults.Can_t_have_clone_bundle_policy_and_empty_default_bundle", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserCustomFieldDefaults.Can_t_have_clone_bundle_policy_and_empty_default_bundle", new Object[]{}), (TransientEntity)entity)));
    }
  }

  /**
   * True when at least one default user is stored; the bundle plays no part.
   */
  public boolean hasNonNullDefault(Entity entity) {
    return !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))));
  }

  public String getPresentation(final Entity entity) {
    // Stays empty when no bundle is set, so callers get "" rather than null.
    String presentation = "";
    // The tab name comes from the editor registered for the prototype's field type, and it decides
    // whether the bundle is shown as a link.
    String tabName = ((CustomFieldTypeEditors)ServiceLocator.getBean("customFieldTypesEditor")).getTabName(((AbstractCustomFieldPrototypeImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "prototype")));
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), null))) {
      // With no tab name (null or empty) only the HTML-escaped bundle name is written, on its own
      // indented line.
      if (!(tabName != null && tabName.length() > 0)) {
        presentation = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null)));
            builderContext.appendNewLine();
          }
        }, false);
      } else {
        // With a tab, the output is a link to the bundle on the custom fields configuration page,
        // followed by a muted span showing the bundle's element count.
        presentation = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // The href is the template URI plus "#tab=<tab>&<bundle parameter>=<bundle id
            // string>", escaped as a whole. For tab "users" it reads like
            // "...#tab=users&<param>=<id>".
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "", new QueryParameter[]{}) + "#tab=" + tabName + "&" + ((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "UsersBundle")).getBundleParameterName(AssociationSemantics.getToOne(entity, "bundle")) + "=" + ((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).toString(AssociationSemantics.getToOne(entity, "bundle"))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, null)));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" title=\"");
            // The span's tooltip is a localized label, escaped because it sits inside an
            // attribute.
            builderContext.append(HtmlStringUtil.html(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("UserCustomFieldDefaults.Number_of_elements", new Object[]{})));
            builderContext.append("\"");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">");
            builderContext.appendNewLine();
            // The count line is indented one level deeper inside the span and restored afterwards,
            // so later output keeps the original indent.
            builderContext.increaseIndent();
            builderContext.appendIndent();
            ((Localizer)ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("UserCustomFieldDefaults._{0}", builderContext, new Object[]{((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "UsersBundle")).getElementsCount(AssociationSemantics.getToOne(entity, "bundle"))});
            builderContext.appendNewLine();
            builderContext.decreaseIndent();
            builderContext.appendIndent();
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }
        }, false);
      }
    }
    return presentation;
  }

  /**
   * Copies these defaults onto a project custom field: the superclass part first, then the bundle
   * chosen by the policy, then the ordered default users.
   */
  public void apply(final Entity projectCustomField, final Entity entity) {
    super.apply(projectCustomField, entity);
    Entity bundle = null;
    // attachBundlePolicy: 0 - use the default bundle, 1 - clone it, 2 - create a new bundle
    switch ((Byte)PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, Byte.valueOf((byte)0))) {
      case 0:
        // Policy 0 shares the prototype's own bundle, which may be null.
        bundle = AssociationSemantics.getToOne(entity, "bundle");
        break;
      case 1:
        // Policy 1 copies the default bundle under a unique generated name, so later edits to the
        // project's bundle don't affect the default one.
        String clonedBundleName = generateBundleName(projectCustomField, entity);
        bundle = ((UsersBundleImpl)DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "UsersBundle")).createCopy(clonedBundleName, AssociationSemantics.getToOne(entity, "bundle"));
        break;
      case 2:
        String newBundleName = generateBundleName(projectCustomField, entity);
        // Policy 2 makes an empty UsersBundle, which the flush trigger guarantees comes with no
        // default users. A policy value outside 0 to 2 leaves the bundle null.
        bundle = UsersBundleImpl.constructor(newBundleName);
        break;
    }
    // The project field is treated as a user project field so that its bundle and default users
    // can be set.
    Entity upcf = DnqUtils.cast(projectCustomField, "UserProjectCustomField");
    DirectedAssociationSemantics.setToOne(upcf, "bundle", bundle);
    ((UserProjectCustomFieldImpl)DnqUtils.getPersistentClassInstance(upcf, "UserProjectCustomField")).setDefaultValues(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true)), upcf);
  }

  /**
   * Delegates to the shared unique-name helper, passing the project field and this entity's
   * default bundle (null under policy 2).
   */
  public String generateBundleName(Entity projectCustomField, Entity entity) {
    return UniqueBundleNameUtil.generateUniqueBundleName(projectCustomField, AssociationSemantics.getToOne(entity, "bundle"));
  }

  /**
   * Replaces the stored default users with the given sequence while keeping its iteration order.
   */
  public void setDefaultValues(final Iterable<Entity> defaultValues, final Entity entity) {
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        // The counter is reset to 0 together with clearing the link; the increment below reads it
        // as an Integer and relies on it being set.
        DirectedAssociationSemantics.clearToMany(entity, "defaultValues");
        return PrimitiveAssociationSemantics.set(entity, "_int_association_order_UserCustomFieldDefaults_defaultValues", Integer.valueOf(0), Integer.class);
      }
    }.invoke();
    Sequence.fromIterable(defaultValues).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity __addallit__) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            Entity addend = __addallit__;
            DirectedAssociationSemantics.createToMany(entity, "defaultValues", addend);
            // Each added user raises the entity's counter by 256 and takes the result of that set
            // as its own element order. Three users therefore move the counter to 256, 512 and
            // 768, and queries sorted ascending on that property return them in the given order.
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_UserCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(entity, "_int_association_order_UserCustomFieldDefaults_defaultValues", Integer.valueOf(((int)(((Integer)(PrimitiveAssociationSemantics.get(entity, "_int_association_order_UserCustomFieldDefaults_defaultValues", Integer.class, null))) + 256))), Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
  }

  public boolean isClone(Entity entity) {
    // Only policy 1 counts as a clone. Both an unset value (read as 0) and policy 2 give false.
    return (Byte)PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, Byte.valueOf((byte)0)) == 1;
  }

  public void setClone(boolean value, Entity entity) {
    // false always writes 0, so calling it on a policy-2 entity switches that entity to sharing
    // the bundle.
    PrimitiveAssociationSemantics.set(entity, "attachBundlePolicy", Byte.valueOf((value ? (byte)1 : (byte)0)), Byte.class);
  }

  /**
   * Builds a new defaults entity for the given prototype with the same bundle, policy, ordered
   * default users, null-value text and null flag, and returns it.
   */
  public Entity clone(Entity prototype, final Entity entity) {
    final Entity defaults = constructor(AssociationSemantics.getToOne(entity, "bundle"));
    PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", (Comparable)PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, Byte.valueOf((byte)0)), Byte.class);
    // Default users are read in their stored order and re-added in that order, so the copy keeps
    // the source's sequence.
    Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "User", new SortByProperty(null, "_int_element_order_UserCustomFieldDefaults_defaultValues", true))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity __addallit__) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            Entity addend = __addallit__;
            DirectedAssociationSemantics.createToMany(defaults, "defaultValues", addend);
            // The new entity's own counter advances by 256 per user and is stamped on each user,
            // just as in setDefaultValues.
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_UserCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(defaults, "_int_association_order_UserCustomFieldDefaults_defaultValues", Integer.valueOf(((int)(((Integer)(PrimitiveAssociationSemantics.get(defaults, "_int_association_order_UserCustomFieldDefaults_defaultValues", Integer.class, null))) + 256))), Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
    PrimitiveAssociationSemantics.set(defaults, "nullValueText", (Comparable)PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null), String.class);
    // An unset null flag on the source is copied as true.
    PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", (Comparable)PrimitiveAssociationSemantics.get(entity, "canHaveNullValue", Boolean.class, Boolean.valueOf(true)), Boolean.class);
    // The copy becomes the prototype's "defaults" aggregate, with its "prototype" back link set by
    // the same call.
    AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", defaults);
    return defaults;
  }

  public static Entity constructor(Entity bundle) {
    // Looks up the instance that run() registered and builds a bundled defaults entity; the bundle
    // may be null.
    return ((UserCustomFieldDefaultsImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((UserCustomFieldDefaultsImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Returns true when both values are equal, or when both are null. A null first value compared
   * with a boxed byte gives false, so an unset policy never matches 2.
   */
  private static boolean nullSafeEquals(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }

  /**
   * Same logic as nullSafeEquals, used for the policy-1 check in the flush trigger.
   */
  private static boolean nullSafeEqualsOther(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}
