/*
 * Holds the configured list of announcement features and serves filtered, ordered views of it for
 * each user. Every query funnels into the four-argument getFeatures, which returns null for guest
 * users. For everyone else it narrows by product, hides admin-type features from users lacking
 * both admin-app and read-project permission, applies an optional predicate, and orders the rest.
 * setFeatures supplies the starting sequence for every query.
 */
package jetbrains.charisma.smartui.update;

import java.util.List;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FeatureList {
  /**
   * Source list given by setFeatures; every query starts from it.
   */
  private Iterable<Feature> features;

  public Iterable<Feature> getAllFeaturesSorted(final Entity user) {
    return getFeatures(user, null, true, null);
  }

  public Iterable<Feature> getAllFeaturesSorted(final Entity user, final String product) {
    return getFeatures(user, null, true, product);
  }

  /**
   * This overload passes sorted as false, so its result is ordered by the order key only; the
   * product overload below passes true.
   */
  public Iterable<Feature> getUnseenFeatures(final Entity user) {
    return getFeatures(user, new _FunctionTypes._return_P1_E0<Boolean, Feature>() {
      public Boolean invoke(Feature it) {
        return it.isUnseen(user);
      }
    }, false, null);
  }

  public Iterable<Feature> getUnseenFeatures(final Entity user, final String product) {
    return getFeatures(user, new _FunctionTypes._return_P1_E0<Boolean, Feature>() {
      public Boolean invoke(Feature it) {
        return it.isUnseen(user);
      }
    }, true, product);
  }

  /**
   * Dispatches on all: true gives every visible feature, false only those the user has not seen.
   * Both paths also sort by release date, since each overload they call passes sorted as true.
   */
  public Iterable<Feature> getFeatures(Entity user, boolean all, String product) {
    Iterable<Feature> features;
    if (all) {
      features = getAllFeaturesSorted(user, product);
    } else {
      features = getUnseenFeatures(user, product);
    }
    return features;
  }

  /**
   * Collects the distinct product names among the current user's features, with no product filter
   * applied. Returns null for a guest, checked here before getFeatures, which would also return
   * null.
   */
  public Iterable<String> getProducts(final boolean all) {

    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
      return null;
    }
    return Sequence.fromIterable(getFeatures(CurrentUserResidence.getResident(), all, null)).<String>select(new ISelector<Feature, String>() {
      public String select(Feature it) {
        return it.getProduct();
      }
    }).distinct();
  }

  /**
   * Filters apply in the order product, permission, predicate, then the first sort by order key
   * runs with the flag true. Example: features with order 2, 1, 3 come out 1, 2, 3; when sorted is
   * set, the result is sorted again by release date with the flag false.
   */
  public Iterable<Feature> getFeatures(Entity user, _FunctionTypes._return_P1_E0<? extends Boolean, ? super Feature> filterPredicat, boolean sorted, final String product) {

    if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isGuest(user)) {
      return null;
    }
    Iterable<Feature> features = this.features;
    if (product != null) {
      features = Sequence.fromIterable(features).where(new IWhereFilter<Feature>() {
        public boolean accept(Feature it) {
          // equals is called on the feature's product, so when a product filter is given each
          // feature needs a non-null product.
          return it.getProduct().equals(product);
        }
      });
    }
    // Users with neither permission see no ADMIN-type features.
    if (!hasReadProjectPermissions(user)) {
      features = Sequence.fromIterable(features).where(new IWhereFilter<Feature>() {
        public boolean accept(Feature it) {
          return it.getType() != FeatureType.ADMIN;
        }
      });
    }
    if (filterPredicat != null) {
      // The caller's predicate runs last, only on features that passed the product and permission
      // filters.
      features = Sequence.fromIterable(features).where(filterPredicat);
    }
    Iterable<Feature> result = Sequence.fromIterable(features).sort(new ISelector<Feature, Comparable<?>>() {
      public Comparable<?> select(Feature it) {
        return it.getOrder();
      }
    }, true);
    return sorted ? Sequence.fromIterable(result).sort(new ISelector<Feature, Comparable<?>>() {
      public Comparable<?> select(Feature it) {
        return it.getReleaseDate();
      }
    }, false) : result;
  }

  /**
   * True when the user holds either ADMIN_APP or READ_PROJECT.
   */
  private boolean hasReadProjectPermissions(Entity user) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.ADMIN_APP, user) || ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission(Permission.READ_PROJECT, user);
  }

  /**
   * Stores the given list itself as the source for all later queries.
   */
  public void setFeatures(List<Feature> features) {
    this.features = features;
  }
}
