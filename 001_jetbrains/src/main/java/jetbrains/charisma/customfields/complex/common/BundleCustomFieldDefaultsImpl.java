/*
 * Holds the default settings that a custom-field prototype applies to fields whose values come
 * from a bundle: a source bundle, default values taken from it, and an attach-policy byte that
 * decides how a project field gets its own bundle. executeBeforeFlushTrigger keeps bundle, policy
 * and defaults consistent before the entity is stored. apply turns these settings into a bundle
 * and default values on a project field, and clone copies them onto another prototype.
 * Default-value lists carry an order property stepped by 256, and most reads sort on it. The
 * static constructors go through the instance that run registers under the entity type.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.plugin.CustomFieldTypeEditors;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldDefaultsImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.TreeKeepingEntityIterable;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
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

/**
 * Extends the shared defaults behaviour; apply and executeBeforeFlushTrigger call the superclass
 * first and then add the bundle handling.
 */
public class BundleCustomFieldDefaultsImpl extends CustomFieldDefaultsImpl {
  /**
   * The entity type name is used both to register this instance in run and to look it up again in
   * the static constructors.
   */
  private static String __ENTITY_TYPE__ = "BundleCustomFieldDefaults";
  public static final String BUNDLE_PARAM_NAME = "defaultBundle";
  public static final String ATTACH_BUNDLE_POLICY_PARAM_NAME = "attachBundlePolicy";
  public static final String DEFAULT_VALUE_NAME = "emptyValue";
  /**
   * These policies are the case labels in apply: AS_IS shares the source bundle, CLONE gives the
   * project field a copy of it, and ONE_PER_PROJECT creates a new bundle. They must stay distinct
   * compile-time constants.
   */
  public static final byte ATTACH_POLICY_AS_IS = 0;
  public static final byte ATTACH_POLICY_CLONE = 1;
  public static final byte ATTACH_POLICY_ONE_PER_PROJECT = 2;
  public static final byte NO_BUNDLE_POLICY = 42;

  /**
   * Registers this object as the persistent-class instance for the entity type, so that
   * constructor() and constructor(bundle) can find it.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Calls the superclass one-argument constructor directly, not this class's override, so
   * attachBundlePolicy is not written here. Readers that default to AS_IS still see AS_IS.
   */
  protected Entity _constructor(Entity bundle, String _entityType_) {
    Entity e = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(e, "bundle", bundle);
    return e;
  }

  /**
   * Stores AS_IS explicitly on new defaults made without a bundle.
   */
  protected Entity _constructor(String _entityType_) {
    Entity e = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(e, "attachBundlePolicy", ATTACH_POLICY_AS_IS, Byte.class);
    return e;
  }

  /**
   * Checks run in a fixed order. A removed bundle is dropped first. Then ONE_PER_PROJECT must have
   * no bundle and no defaults. Then a set bundle must contain every default. Finally, CLONE
   * without a bundle is rejected.
   */
  public void executeBeforeFlushTrigger(final Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // This runs before the checks, so a deleted bundle is checked as no bundle. Example: CLONE
    // with a deleted bundle becomes a null bundle and then fails the last check, while AS_IS with
    // a deleted bundle passes.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), (null))) && EntityOperations.isRemoved(AssociationSemantics.getToOne(entity, "bundle"))) {
      DirectedAssociationSemantics.setToOne(entity, "bundle", null);
    }
    // An unset policy reads as AS_IS here. The constant is boxed to Byte, so the equals call
    // compares Byte with Byte.
    if (nullSafeEquals(PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, Byte.valueOf(ATTACH_POLICY_AS_IS)), ATTACH_POLICY_ONE_PER_PROJECT)) {
      if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), (null)))) {
        // Each rejection builds the exception without the entity when it is being removed, and
        // with it as a TransientEntity otherwise. The message carries the bundle name.
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.Can_t_have_create_new_policy_and_not_null_bundle_Current_bundle_is_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, ((String) null))}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.Can_t_have_create_new_policy_and_not_null_bundle_Current_bundle_is_{0}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, ((String) null))}), ((TransientEntity) entity))));
      }
      // ONE_PER_PROJECT makes a fresh bundle in apply, so any stored default could not belong to
      // it.
      if (!(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true))))) {
        // The localized delimiter joins the names of the offending defaults into the message.
        final String delimiter = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.delimiter_comma_1", new Object[0]);
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.Can_t_have_create_new_policy_and_not_empty_defaults_Current_defauls_are_{0}", new Object[]{IterableUtils.join(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "defaultValues")).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, ((String) null));
          }
        }), delimiter)}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.Can_t_have_create_new_policy_and_not_empty_defaults_Current_defauls_are_{0}", new Object[]{IterableUtils.join(Sequence.fromIterable(AssociationSemantics.getToMany(entity, "defaultValues")).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, ((String) null));
          }
        }), delimiter)}), ((TransientEntity) entity))));
      }
    } else if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), (null)))) {
      // Reached only when the policy is not ONE_PER_PROJECT and a bundle is set. The delimiter is
      // localized for the same reason as above.
      final String delimiter = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults._", new Object[0]);
      // Passes when every stored default is among the bundle's children. An empty default list
      // always passes.
      if (!(Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children")).containsSequence(Sequence.<Entity>fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)))))) {
        // The message lists only the defaults missing from the bundle, found by excluding the
        // bundle's children from the defaults.
        throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.Wrong_prototype_default_values_Bundle_{0}_doesn_t_contain_values_{1}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, ((String) null)), IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(AssociationSemantics.getToMany(entity, "defaultValues"), AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children"))).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, ((String) null));
          }
        }), delimiter)}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.Wrong_prototype_default_values_Bundle_{0}_doesn_t_contain_values_{1}", new Object[]{PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, ((String) null)), IterableUtils.join(Sequence.fromIterable(QueryOperations.exclude(AssociationSemantics.getToMany(entity, "defaultValues"), AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "bundle"), "children"))).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, ((String) null));
          }
        }), delimiter)}), ((TransientEntity) entity))));
      }
    } else if (nullSafeEqualsByte(PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, ((Byte) null)), ATTACH_POLICY_CLONE)) {
      // CLONE needs a source bundle to copy in apply.
      throw (EntityOperations.isRemoved(entity) ? new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.Can_t_have_clone_bundle_policy_and_empty_bundle", new Object[]{}))) : new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.Can_t_have_clone_bundle_policy_and_empty_bundle", new Object[]{}), ((TransientEntity) entity))));
    }
  }

  /**
   * Returns an empty string when no bundle is set. Otherwise it returns an HTML fragment naming
   * the bundle.
   */
  public String getPresentation(final Entity entity) {
    String presentation = "";
    // The tab name comes from the prototype's field type and is looked up even when the bundle is
    // null.
    final String tabName = ((CustomFieldTypeEditors) ServiceLocator.getBean("customFieldTypesEditor")).getTabName(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(entity, "prototype")));
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "bundle"), (null)))) {
      // A non-empty tab name lets the fragment link into the custom-fields configuration page.
      // Without one, only the escaped bundle name is shown.
      if (tabName != null && tabName.length() > (0)) {
        presentation = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append("<a");
            builderContext.append(" href=\"");
            // The href is the template URI plus a fragment "#tab=<tab>&<bundle parameter>=<bundle
            // as converted by typeConvertManager>", and the whole string is HTML-escaped.
            builderContext.append(HtmlStringUtil.html(UrlUtil.getHtmlTemplateUri("CustomFieldsConfiguration", "", new QueryParameter[]{}) + "#tab=" + tabName + "&" + ((BundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "Bundle")).getBundleParameterName(AssociationSemantics.getToOne(entity, "bundle")) + "=" + ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(AssociationSemantics.getToOne(entity, "bundle"))));
            builderContext.append("\">");
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, ((String) null))));
            builderContext.append("</a>");
            builderContext.appendNewLine();
            builderContext.appendIndent();
            builderContext.append("<span");
            builderContext.append(" title=\"");
            builderContext.append(HtmlStringUtil.html(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("BundleCustomFieldDefaults.Number_of_elements", new Object[]{})));
            builderContext.append("\"");
            builderContext.append(" class=\"lightText\"");
            builderContext.append(">");
            ((Localizer) ServiceLocator.getBean("localizer")).localizedMsgForTemplateContent("BundleCustomFieldDefaults._{0}", builderContext, new Object[]{((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "FieldBundle")).getElementsCount(AssociationSemantics.getToOne(entity, "bundle"))});
            builderContext.append("</span>");
            builderContext.appendNewLine();
          }
        }, false);
      } else {
        // Plain-text form with no link and no element count.
        presentation = ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
          public void invoke(TBuilderContext builderContext) {
            builderContext.appendIndent();
            builderContext.append(HtmlStringUtil.html(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "bundle"), "name", String.class, ((String) null))));
            builderContext.appendNewLine();
          }
        }, false);
      }
    }
    // Still "" when the bundle is null.
    return presentation;
  }

  /**
   * True as soon as at least one default value is stored.
   */
  public boolean hasNonNullDefault(final Entity entity) {
    return !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true))));
  }

  /**
   * Gives the project field a bundle chosen by the policy, then sets its default values.
   */
  public void apply(final Entity projectCustomField, final Entity entity) {
    // The superclass applies the shared settings before the bundle is attached.
    super.apply(projectCustomField, entity);
    Entity bundle = null;
    // An unset policy counts as AS_IS. Any value other than the three case labels matches no case
    // and leaves bundle null.
    switch ((Byte) PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, Byte.valueOf(ATTACH_POLICY_AS_IS))) {
      case ATTACH_POLICY_AS_IS:
        // The project field shares the source bundle itself.
        bundle = AssociationSemantics.getToOne(entity, "bundle");
        break;
      case ATTACH_POLICY_CLONE:
        // Reuse is tried only for a project created in the current transaction, so that several of
        // its fields cloned from the same source share one copy.
        if (EntityOperations.isNew(AssociationSemantics.getToOne(projectCustomField, "project"))) {
          // Collects the project's other bundle fields, leaving out the field being applied.
          Iterable<Entity> alreadyAttachedFields = Sequence.fromIterable(AssociationSemantics.getToMany(AssociationSemantics.getToOne(projectCustomField, "project"), "fields")).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              return DnqUtils._instanceOf(it, "BundleProjectCustomField") && nullSafeNotEquals(it, projectCustomField);
            }
          }).select(new ISelector<Entity, Entity>() {
            public Entity select(Entity it) {
              return DnqUtils.cast(it, "BundleProjectCustomField");
            }
          });
          // Picks the first field whose prototype defaults are also CLONE and point at the same
          // source bundle.
          Entity field = QueryOperations.getFirst(Sequence.fromIterable(alreadyAttachedFields).where(new IWhereFilter<Entity>() {
            public boolean accept(Entity it) {
              Entity defaults = DnqUtils.cast(AssociationSemantics.getToOne(AssociationSemantics.getToOne(it, "prototype"), "defaults"), "BundleCustomFieldDefaults");
              return nullSafeEqualsValue(PrimitiveAssociationSemantics.get(defaults, "attachBundlePolicy", Byte.class, Byte.valueOf(ATTACH_POLICY_AS_IS)), ATTACH_POLICY_CLONE) && EntityOperations.equals(AssociationSemantics.getToOne(defaults, "bundle"), AssociationSemantics.getToOne(entity, "bundle"));
            }
          }));
          // The reused bundle is that field's copy, not the source.
          if (!(EntityOperations.equals(field, (null)))) {
            bundle = AssociationSemantics.getToOne(field, "bundle");
          }
        }
        // No match, or a project that is not new, leads to a fresh copy of the source bundle.
        if (EntityOperations.equals(bundle, (null))) {
          String newBundleName = generateBundleName(projectCustomField, entity);
          // The copy's name comes from generateBundleName, so an override of that method changes
          // clone naming.
          bundle = ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "bundle"), "FieldBundle")).createCopy(newBundleName, AssociationSemantics.getToOne(entity, "bundle"));
        }
        break;
      case ATTACH_POLICY_ONE_PER_PROJECT:
        // This case calls the name helper directly rather than through generateBundleName.
        String newBundleName = UniqueBundleNameUtil.generateUniqueBundleName(projectCustomField, AssociationSemantics.getToOne(entity, "bundle"));
        // The new bundle is created by the prototype's field type, cast to BundleCustomFieldType.
        bundle = ((BundleCustomFieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(projectCustomField, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.getToOne(projectCustomField, "prototype"))).createBundle(newBundleName);
        break;
    }
    final Entity bpcf = DnqUtils.cast(projectCustomField, "BundleProjectCustomField");
    // Assigned even when bundle is null, so an unmatched policy clears the field's bundle.
    DirectedAssociationSemantics.setToOne(bpcf, "bundle", bundle);
    // The stored defaults belong to the source bundle, so they are matched by name to the elements
    // of the copy. Copy elements whose names match no default are left out.
    if (((Byte) PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, Byte.valueOf(ATTACH_POLICY_AS_IS))).byteValue() == ATTACH_POLICY_CLONE) {
      ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(bpcf, "BundleProjectCustomField")).setDefaultValues(Sequence.fromIterable(AssociationSemantics.getToMany(bundle, "children")).where(new IWhereFilter<Entity>() {
        public boolean accept(final Entity cloned) {
          // Keeps a child of the copy when some stored default has the same name. Example:
          // defaults {"Open"} and copy children {"Open", "Closed"} make the copy's "Open" the only
          // default. The result follows the children's order.
          return !(QueryOperations.isEmpty(QueryOperations.query(new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
            public TreeKeepingEntityIterable invoke() {
              return QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "Field", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(cloned, "name", String.class, ((String) null))));
            }
          }.invoke(), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true))));
        }
      }), bpcf);
    } else {
      ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(bpcf, "BundleProjectCustomField")).setDefaultValues(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true)), bpcf);
    }
  }

  /**
   * Public so subclasses can override it. Only the CLONE path in apply uses it.
   */
  public String generateBundleName(Entity customField, Entity entity) {
    return UniqueBundleNameUtil.generateUniqueBundleName(customField, AssociationSemantics.getToOne(entity, "bundle"));
  }

  /**
   * Replaces bcfd's defaults with the given values, numbering them 256, 512, 768 and so on in
   * input order.
   */
  public void setDefaultValues(Iterable<Entity> defaultValues, final Entity bcfd) {
    // The input is copied into a list first, so that an input that is a lazy query over this same
    // association is read before the clear below empties it.
    defaultValues = Sequence.fromIterable(defaultValues).toListSequence();
    // The order counter is reset to 0 here, so the read below never finds it missing. An empty
    // input leaves no defaults and a counter of 0.
    new _FunctionTypes._return_P0_E0<Comparable>() {
      public Comparable invoke() {
        DirectedAssociationSemantics.clearToMany(bcfd, "defaultValues");
        return PrimitiveAssociationSemantics.set(bcfd, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.valueOf(0), Integer.class);
      }
    }.invoke();
    // Values are added one by one so that each gets the next order number.
    Sequence.fromIterable(defaultValues).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity __addallit__) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            final Entity addend = __addallit__;
            DirectedAssociationSemantics.createToMany(bcfd, "defaultValues", addend);
            // The inner set stores the counter plus 256 and returns it, and the outer set gives
            // the element that same number. Ascending sorts on it then reproduce the input order.
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(bcfd, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(bcfd, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, ((Integer) null))).intValue() + 256), Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
  }

  /**
   * An unset policy reads as AS_IS, so it is not a clone.
   */
  public boolean isClone(final Entity entity) {
    return nullSafeEqualsClonePolicy(PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, Byte.valueOf(ATTACH_POLICY_AS_IS)), ATTACH_POLICY_CLONE);
  }

  /**
   * Passing false writes AS_IS, which also replaces ONE_PER_PROJECT.
   */
  public void setClone(boolean value, Entity entity) {
    PrimitiveAssociationSemantics.set(entity, "attachBundlePolicy", Byte.valueOf(value ? ATTACH_POLICY_CLONE : ATTACH_POLICY_AS_IS), Byte.class);
  }

  /**
   * Builds new defaults for the given prototype that point at the same bundle and the same default
   * values as entity, then copies its scalar settings.
   */
  public Entity clone(final Entity prototype, final Entity entity) {
    // Goes through the static constructor, so the new entity is made by the registered instance.
    final Entity defaults = constructor(AssociationSemantics.getToOne(entity, "bundle"));
    // Aggregation one-to-one: the new defaults become the prototype's "defaults" and get it as
    // their "prototype".
    AggregationAssociationSemantics.setOneToOne(prototype, "defaults", "prototype", defaults);
    // Values are read in stored order and re-linked with fresh 256-step numbers, so the copy keeps
    // that order. The same value entities are linked, not copied.
    Sequence.fromIterable(QueryOperations.query(AssociationSemantics.getToMany(entity, "defaultValues"), "Field", new SortByProperty(null, "_int_element_order_BundleCustomFieldDefaults_defaultValues", true))).visitAll(new IVisitor<Entity>() {
      public void visit(final Entity __addallit__) {
        new _FunctionTypes._return_P0_E0<Comparable>() {
          public Comparable invoke() {
            final Entity addend = __addallit__;
            DirectedAssociationSemantics.createToMany(defaults, "defaultValues", addend);
            return PrimitiveAssociationSemantics.set(addend, "_int_element_order_BundleCustomFieldDefaults_defaultValues", PrimitiveAssociationSemantics.set(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.valueOf(((Integer) PrimitiveAssociationSemantics.get(defaults, "_int_association_order_BundleCustomFieldDefaults_defaultValues", Integer.class, ((Integer) null))).intValue() + 256), Integer.class), Integer.class);
          }
        }.invoke();
      }
    });
    // An unset canHaveNullValue is written as true on the copy.
    PrimitiveAssociationSemantics.set(defaults, "canHaveNullValue", (Comparable) PrimitiveAssociationSemantics.get(entity, "canHaveNullValue", Boolean.class, Boolean.valueOf(true)), Boolean.class);
    PrimitiveAssociationSemantics.set(defaults, "nullValueText", (Comparable) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, ((String) null)), String.class);
    // An unset policy is written explicitly as AS_IS.
    PrimitiveAssociationSemantics.set(defaults, "attachBundlePolicy", (Comparable) PrimitiveAssociationSemantics.get(entity, "attachBundlePolicy", Byte.class, Byte.valueOf(ATTACH_POLICY_AS_IS)), Byte.class);
    return defaults;
  }

  /**
   * Static entry point that creates defaults already linked to the given bundle.
   */
  public static Entity constructor(Entity bundle) {
    return ((BundleCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(bundle, __ENTITY_TYPE__);
  }

  /**
   * Static entry point whose defaults start with no bundle and the AS_IS policy.
   */
  public static Entity constructor() {
    return ((BundleCustomFieldDefaultsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * The second argument arrives as a boxed Byte because the call site passes a byte constant.
   * Byte.equals is false for an Integer, so it must stay a byte.
   */
  private static boolean nullSafeEquals(Object o1, Object o2) {
    // Two nulls count as equal; a null and a non-null value count as unequal.
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }

  /**
   * Same comparison, used for the CLONE check that reads an unset policy as null.
   */
  private static boolean nullSafeEqualsByte(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }

  /**
   * Negation of the same comparison. In apply it compares entities, so the field being applied is
   * excluded.
   */
  private static boolean nullSafeNotEquals(Object o1, Object o2) {
    return o1 != null ? !o1.equals(o2) : o1 != o2;
  }

  /**
   * Same comparison, used when matching another field's policy during clone reuse.
   */
  private static boolean nullSafeEqualsValue(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }

  /**
   * Same comparison, used by isClone.
   */
  private static boolean nullSafeEqualsClonePolicy(Object o1, Object o2) {
    return o1 != null ? o1.equals(o2) : o1 == o2;
  }
}
