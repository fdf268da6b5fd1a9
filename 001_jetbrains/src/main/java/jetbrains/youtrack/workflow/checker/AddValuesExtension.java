/*
 * Adds values to the bundle behind a project custom field, creating that bundle first when the
 * field has none. addValuesToField dispatches on the field's kind. For user fields, each value is
 * resolved as a user login and the user is linked into the bundle's individuals. For bundle
 * fields, each name becomes a new bundle element unless an element with the same name, ignoring
 * case, already exists. The per-kind methods are public and can also be called directly with an
 * already cast field or bundle.
 */
package jetbrains.youtrack.workflow.checker;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.charisma.customfields.complex.common.UniqueBundleNameUtil;
import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AddValuesExtension {

  /**
   * Fields that are neither user nor bundle project fields fall through both checks and are left
   * unchanged.
   */
  public static void addValuesToField(Entity field, Iterable<String> values) {
    if (DnqUtils._instanceOf(field, "UserProjectCustomField")) {
      addValuesToUserField(DnqUtils.cast(field, "UserProjectCustomField"), values);
    } else if (DnqUtils._instanceOf(field, "BundleProjectCustomField")) {
      addValuesToBundleField(DnqUtils.cast(field, "BundleProjectCustomField"), values);
    }
  }

  public static void addValuesToUserField(Entity field, Iterable<String> values) {
    // The bundle is created before the empty-values check, so a call with no logins still leaves
    // the field with a freshly named, empty users bundle.
    if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(field, "bundle"), null)) {
      String bundleName = UniqueBundleNameUtil.generateUniqueBundleName(field, null);
      DirectedAssociationSemantics.setToOne(field, "bundle", UsersBundleImpl.constructor(bundleName));
    }
    if (Sequence.<String>fromIterable(values).isEmpty()) {
      return;
    }
    Entity bundle = AssociationSemantics.<Entity>getToOne(field, "bundle");
    addValuesToUserBundleBundle(bundle, values);
  }

  public static void addValuesToBundleField(Entity field, Iterable<String> names) {
    if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(field, "bundle"), null)) {
      String bundleName = UniqueBundleNameUtil.generateUniqueBundleName(field, null);
      // The new bundle's kind comes from the field prototype's type. That type is cast to
      // BundleCustomFieldType and asked to build a bundle with the generated unique name.
      DirectedAssociationSemantics.setToOne(field, "bundle", ((BundleCustomFieldType) ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getType(AssociationSemantics.<Entity>getToOne(field, "prototype"))).createBundle(bundleName));
    }
    if (Sequence.<String>fromIterable(names).isEmpty()) {
      return;
    }
    Entity bundle = AssociationSemantics.<Entity>getToOne(field, "bundle");
    addValuesToFieldBundle(bundle, names);
  }

  public static void addValuesToFieldBundle(Entity bundle, Iterable<String> names) {
    Iterable<String> bundleValues = Sequence.<Entity>fromIterable(((Iterable<Entity>) AssociationSemantics.<Entity>getToMany(bundle, "children"))).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        // Existing names are lowercased here, and each candidate is lowercased before contains, so
        // matching ignores case: with an element "Bug" present, adding "bug" or "BUG" creates
        // nothing.
        return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, null).toLowerCase();
      }
    });

    for (String name : Sequence.<String>fromIterable(names)) {
      if (!(Sequence.<String>fromIterable(bundleValues).contains(name.toLowerCase()))) {
        ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "FieldBundle")).createElement(name, bundle);
      }
    }
  }

  public static void addValuesToUserBundleBundle(Entity bundle, Iterable<String> logins) {
    for (String login : Sequence.<String>fromIterable(logins)) {
      // Users are matched by exact login through a query over all User entities; getFirst yields
      // null when none matches.
      Entity foundUser = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", login)));
      if (EntityOperations.equals(foundUser, null)) {
        // A missing login stops the loop with a localized IllegalArgumentException. By then, users
        // for logins earlier in the sequence have already been linked.
        throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("AddValuesExtension.There_is_no_user_with_login_{0}", new Object[]{login}));
      }
      DirectedAssociationSemantics.createToMany(bundle, "individuals", foundUser);
    }
  }
}
