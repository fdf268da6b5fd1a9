/*
 * Keeps the configured OpenID providers split by their v2 flag, and for each list caches the
 * providers that are enabled in the global OpenIdSettings. setProviders must run before the
 * enabled getters, because their filters read v1 and v2. Each getter computes its list once, on
 * first use, under a lock on this container. The update methods recompute a list, and calling them
 * is how later changes to enabledDescriptors are picked up.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.List;

import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;

public class OpenIdProvidersContainer {
  /**
   * Null until first computed, and that null is what makes the getter compute it.
   */
  private Iterable<OpenIdProvider> enabled_v1;
  private Iterable<OpenIdProvider> enabled_v2;
  private List<OpenIdProvider> v1;
  private List<OpenIdProvider> v2;

  public OpenIdProvidersContainer() {
  }

  public List<OpenIdProvider> get_v1() {
    return this.v1;
  }

  public List<OpenIdProvider> get_v2() {
    return this.v2;
  }

  /**
   * Each provider goes into exactly one of v1 and v2. Calling this again replaces both lists but
   * does not touch the enabled caches.
   */
  public void setProviders(List<OpenIdProvider> providers) {
    this.v1 = ListSequence.fromList(providers).where(new IWhereFilter<OpenIdProvider>() {

      public boolean accept(OpenIdProvider it) {
        return !(it.getV2());
      }
    }).toListSequence();
    this.v2 = ListSequence.fromList(providers).where(new IWhereFilter<OpenIdProvider>() {

      public boolean accept(OpenIdProvider it) {
        return it.getV2();
      }
    }).toListSequence();
  }

  /**
   * Keeps a v1 provider when settings.enabledDescriptors holds a descriptor with the same id, then
   * sorts the kept providers by id; e.g. with descriptors 0 and 2 enabled and v1 ids 3, 2, 0, the
   * result is 0, 2.
   */
  public void updateEnabled_v1() {
    final Entity settings = OpenIdSettingsImpl.getGlobal();
    this.enabled_v1 = ListSequence.fromList(this.v1).where(new IWhereFilter<OpenIdProvider>() {

      public boolean accept(final OpenIdProvider pr) {
        return !(QueryOperations.isEmpty(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("OpenIdProviderDescriptor", AssociationSemantics.getToMany(settings, "enabledDescriptors")), "OpenIdProviderDescriptor", new QueryTree.PropertyEqual("id", pr.getId()))));
      }
    }).sort(new ISelector<OpenIdProvider, Comparable<?>>() {

      public Comparable<?> select(OpenIdProvider it) {
        return it.getId();
      }
    }, true);
  }

  /**
   * Same as updateEnabled_v1, applied to the v2 list.
   */
  public void updateEnabled_v2() {
    final Entity settings = OpenIdSettingsImpl.getGlobal();
    this.enabled_v2 = ListSequence.fromList(this.v2).where(new IWhereFilter<OpenIdProvider>() {

      public boolean accept(final OpenIdProvider pr) {
        return !(QueryOperations.isEmpty(new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("OpenIdProviderDescriptor", AssociationSemantics.getToMany(settings, "enabledDescriptors")), "OpenIdProviderDescriptor", new QueryTree.PropertyEqual("id", pr.getId()))));
      }
    }).sort(new ISelector<OpenIdProvider, Comparable<?>>() {

      public Comparable<?> select(OpenIdProvider it) {
        return it.getId();
      }
    }, true);
  }

  /**
   * Checked once without the lock and again inside it, so concurrent first callers compute the
   * list only once.
   */
  public Iterable<OpenIdProvider> getEnabled_v1() {
    if (this.enabled_v1 == null) {
      synchronized (this) {
        if (this.enabled_v1 == null) {
          updateEnabled_v1();
        }
      }
    }
    return this.enabled_v1;
  }

  public Iterable<OpenIdProvider> getEnabled_v2() {
    if (this.enabled_v2 == null) {
      synchronized (this) {
        if (this.enabled_v2 == null) {
          updateEnabled_v2();
        }
      }
    }
    return this.enabled_v2;
  }
}
