/*
 * Translates built-in field values and bundle names as one translator step. toLocale first sets
 * localizedName on state, priority and type values. It then renames the no-subsystem value inside
 * owned-field bundles and renames the global supplied bundles. Next it renames project-prefixed
 * bundles and per-project assignee bundles, and finally rewrites the descriptions of two states.
 * Old names are read with localizedMsg and new ones with getInLocale for the target locale. A
 * bundle rename is skipped whenever some Bundle already holds the target name.
 */
package jetbrains.youtrack.localization.translators;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jetbrains.charisma.customfields.complex.enumeration.EnumFieldsBundleImpl;
import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.charisma.customfields.predefined.IssueTypeSuppliedField;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.keyword.PluralUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocaleUtil;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.localization.main.LocalizationController;
import jetbrains.youtrack.localization.main.TranslatableEnum;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BundlesTranslator extends BaseTranslator implements ITranslator {
  protected static Log log = LogFactory.getLog(BundlesTranslator.class);

  public BundlesTranslator() {
  }

  @Override
  public void toLocale(final Locale fromLocale, final Locale locale) {
    ((LocalizationController) ServiceLocator.getBean("localizationController")).setTranslationStatus("Processing bundles.");
    // States come from all State entities. Priorities and types come only from the enum bundle
    // whose name equals the localizedMsg bundle name. That lookup must run before the bundle
    // renames further down, or the old name would no longer match and no values would be
    // translated.
    Iterable<Entity> states = QueryOperations.queryGetAll("State");
    translateFieldValues(states, locale, IssueStateSuppliedField.States.values());
    String eb = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.priorities.bundle_name", new Object[0]);
    Iterable<Entity> bundles = findEnumFieldBundleByName(eb);
    translateFieldValues(bundles, locale, IssuePrioritySuppliedField.Priorities.values());

    String bundleName = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.types.bundle_name", new Object[0]);
    bundles = findEnumFieldBundleByName(bundleName);
    translateFieldValues(bundles, locale, IssueTypeSuppliedField.Types.values());

    // For each owned-field bundle, children named with the localizedMsg no-subsystem text are
    // renamed to the target text. This happens only if no child already carries the target text.
    for (final Entity subsystemBundle : Sequence.fromIterable(QueryOperations.queryGetAll("OwnedFieldBundle"))) {
      // Computed inside the loop, so it is looked up once per bundle even though the result does
      // not depend on the bundle.
      final String noSubsystem = getInLocale("youtrack.supplied_field.no_subsystem", locale);
      if (EntityOperations.equals(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(subsystemBundle, "children"), "Field", new PropertyEqual("name", noSubsystem))), null)) {
        Iterable<Entity> noSubsystemBundles = QueryOperations.query(AssociationSemantics.getToMany(subsystemBundle, "children"), "Field", new PropertyEqual("name", ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.supplied_field.no_subsystem", new Object[0])));
        Sequence.fromIterable(noSubsystemBundles).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            PrimitiveAssociationSemantics.set(it, "name", noSubsystem, String.class);
          }
        });
      }
    }
    // Type and priority renames are limited to EnumFieldsBundle entities, and each other rename to
    // its own entity type. Every call runs its own global Bundle-name clash check.
    bundles = QueryOperations.queryGetAll("EnumFieldsBundle");
    translateSuppliedFiledBundleName(bundles, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.types.bundle_name", new Object[0]), getInLocale("youtrack.types.bundle_name", locale));
    translateSuppliedFiledBundleName(bundles, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.priorities.bundle_name", new Object[0]), getInLocale("youtrack.priorities.bundle_name", locale));
    translateSuppliedFiledBundleName(QueryOperations.queryGetAll("OwnedFieldBundle"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.subsystems.bundle_name", new Object[0]), getInLocale("youtrack.subsystems.bundle_name", locale));
    translateSuppliedFiledBundleName(QueryOperations.queryGetAll("StatesBundle"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.states.bundle_name", new Object[0]), getInLocale("youtrack.states.bundle_name", locale));
    translateSuppliedFiledBundleName(QueryOperations.queryGetAll("ProjectVersionsBundle"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.vesions.bundle_name", new Object[0]), getInLocale("youtrack.vesions.bundle_name", locale));
    translateSuppliedFiledBundleName(QueryOperations.queryGetAll("BuildsBundle"), ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.builds.bundle_name", new Object[0]), getInLocale("youtrack.builds.bundle_name", locale));

    // Project-level bundles carry the project name as a prefix, so they do not match the plain
    // names above and are renamed separately.
    translateExistingProjectBundles(fromLocale, locale);

    // States are matched by their default-locale names, because translateFieldValues matches
    // values by that name and only writes localizedName.
    final String incompleteDescription = getInLocale("yoturack.state.incomplete.description", locale);
    final String verifiedDescription = getInLocale("yoturack.state.verified.description", locale);
    Sequence.fromIterable(QueryOperations.query(null, "State", new PropertyEqual("name", getInLocale("youtrack.state.incomplete", LocaleUtil.DEFAULT_LOCALE)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        PrimitiveAssociationSemantics.set(it, "description", incompleteDescription, String.class);
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "State", new PropertyEqual("name", getInLocale("youtrack.state.verified", LocaleUtil.DEFAULT_LOCALE)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        PrimitiveAssociationSemantics.set(it, "description", verifiedDescription, String.class);
      }
    });
  }

  /**
   * Switching to the default locale clears localizedName on every value. For any other locale,
   * each prototype's target-locale presentation is stored in localizedName of the values whose
   * name equals its default-locale presentation.
   */
  private void translateFieldValues(final Iterable<Entity> values, final Locale locale, TranslatableEnum[] prototypes) {
    if (LocaleUtil.DEFAULT_LOCALE.equals(locale)) {
      Sequence.fromIterable(values).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          PrimitiveAssociationSemantics.set(it, "localizedName", null, String.class);
        }
      });
    } else {
      for (final TranslatableEnum prototype : prototypes) {
        final String translaton = prototype.presentation(locale);
        // If any value already has this localizedName, the prototype is skipped with an error log.
        // For example, switching to the same non-default locale twice finds the first run's
        // translations and leaves them unchanged.
        if (!(QueryOperations.isEmpty(QueryOperations.query(values, "LocalizableField", new PropertyEqual("localizedName", translaton))))) {
          if (log.isErrorEnabled()) {
            log.error("Cannot translate enum with name '" + translaton + "' because enum with that name exists");
          }
        } else {
          Sequence.fromIterable(QueryOperations.query(values, "LocalizableField", new PropertyEqual("name", prototype.presentation(LocaleUtil.DEFAULT_LOCALE)))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
              PrimitiveAssociationSemantics.set(it, "localizedName", translaton, String.class);
            }
          });
        }
      }
    }
  }

  /**
   * Builds a map from each bundle id's localizedMsg text to its target-locale text. It then
   * renames matching project bundles and each project's assignee users bundle.
   */
  private void translateExistingProjectBundles(final Locale fromLocale, final Locale locale) {
    Iterable<String> bundleNamesLocalizationIds = Sequence.fromArray(new String[]{"youtrack.priorities.bundle_name", "youtrack.types.bundle_name", "youtrack.states.bundle_name", "youtrack.subsystems.bundle_name", "youtrack.vesions.bundle_name", "youtrack.builds.bundle_name"});
    final Map<String, String> oldNameToNewName = MapSequence.fromMap(new HashMap<String, String>());
    Sequence.fromIterable(bundleNamesLocalizationIds).visitAll(new IVisitor<String>() {
      public void visit(String it) {
        // If two ids resolve to the same old text, the later put replaces the earlier mapping.
        MapSequence.fromMap(oldNameToNewName).put(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg(it, new Object[0]), getInLocale(it, locale));
      }
    });

    // Visits only project custom fields that have a bundle. A bundle matches when its name is
    // exactly the project name, a space and an old name. For example, project "Demo" and old name
    // "Priorities" match the bundle "Demo Priorities".
    Sequence.fromIterable(QueryOperations.query(null, "BundleProjectCustomField", new UnaryNot(new LinkEqual("bundle", null)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity pcf) {
        Entity bundle = AssociationSemantics.getToOne(pcf, "bundle");
        String oldName = null;
        for (String name : SetSequence.fromSet(MapSequence.fromMap(oldNameToNewName).keySet())) {
          // A project with no name uses IssueFolderImpl.getNullName() as the prefix, both here and
          // when the new name is built.
          if (((String) PrimitiveAssociationSemantics.get(bundle, "name", String.class, null)).equals((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(pcf, "project"), "name", String.class, IssueFolderImpl.getNullName()) + " " + name)) {
            oldName = name;
            break;
          }
        }
        // The length check excludes an empty old text, which would otherwise match a bundle named
        // just the project name and a space.
        if (oldName != null && oldName.length() > 0) {
          String newName = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(pcf, "project"), "name", String.class, IssueFolderImpl.getNullName()) + " " + MapSequence.fromMap(oldNameToNewName).get(oldName);
          // Renames only when no Bundle of any type already holds the new name.
          if (QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", newName)))) {
            PrimitiveAssociationSemantics.set(bundle, "name", newName, String.class);
          }
        }
      }
    });

    // In the default locale, the assignee bundle name uses the first entry from
    // PluralUtil.getPlurals of the assignee field name; in other locales it uses the plain name.
    // The old and new names are each built with the rule for their own locale.
    for (final Entity project : Sequence.fromIterable(QueryOperations.queryGetAll("Project"))) {
      String oldAssigneeBundleName;
      if (LocalizationController.isDefaultLocale(fromLocale)) {
        oldAssigneeBundleName = (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()) + " " + PluralUtil.getPlurals(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.supplied_field.assignee.name", new Object[0]))[0];
      } else {
        oldAssigneeBundleName = (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()) + " " + ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("youtrack.supplied_field.assignee.name", new Object[0]);
      }

      // The holder lets the anonymous visitor read a value that is assigned after the declaration.
      final Wrappers._T<String> newAssigneeBundleName = new Wrappers._T<String>();
      if (LocalizationController.isDefaultLocale(locale)) {
        newAssigneeBundleName.value = (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()) + " " + PluralUtil.getPlurals(getInLocale("youtrack.supplied_field.assignee.name", locale))[0];
      } else {
        newAssigneeBundleName.value = (String) PrimitiveAssociationSemantics.get(project, "name", String.class, IssueFolderImpl.getNullName()) + " " + getInLocale("youtrack.supplied_field.assignee.name", locale);
      }

      // Only UsersBundle entities with exactly the old name are renamed, and none are touched if
      // any Bundle already uses the new name.
      if (QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", newAssigneeBundleName.value)))) {
        Sequence.fromIterable(QueryOperations.query(null, "UsersBundle", new PropertyEqual("name", oldAssigneeBundleName))).visitAll(new IVisitor<Entity>() {
          public void visit(Entity it) {
            PrimitiveAssociationSemantics.set(it, "name", newAssigneeBundleName.value, String.class);
          }
        });
      }
    }
  }

  /**
   * Renames FieldBundle entities in the given set from oldName to newName. Nothing is written if
   * any Bundle anywhere already uses newName.
   */
  private void translateSuppliedFiledBundleName(Iterable<Entity> bundles, final String oldName, final String newName) {
    if (QueryOperations.isEmpty(QueryOperations.query(null, "Bundle", new PropertyEqual("name", newName)))) {
      Sequence.fromIterable(QueryOperations.query(bundles, "FieldBundle", new PropertyEqual("name", oldName))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          PrimitiveAssociationSemantics.set(it, "name", newName, String.class);
        }
      });
    }
  }

  /**
   * Returns the elements of the first EnumFieldsBundle with the given name, or an empty EnumField
   * query when none exists, so callers can iterate without a null check.
   */
  public Iterable<Entity> findEnumFieldBundleByName(final String name) {
    Entity bundle = QueryOperations.getFirst(QueryOperations.query(null, "EnumFieldsBundle", new PropertyEqual("name", name)));
    if (!(EntityOperations.equals(bundle, null))) {
      return ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "EnumFieldsBundle")).getElements(bundle);
    }
    return QueryOperations.empty("EnumField");
  }

  public int getOrdinal() {
    return 50;
  }
}
