/*
 * Holds the configured OpenID providers split by protocol version and works out, for each version,
 * which providers are switched on in the global settings. setProviders splits the list by the V2
 * flag. updateEnabled_v1 and updateEnabled_v2 keep only providers whose id matches a descriptor in
 * the settings' enabledDescriptors, then sort them by id. The getEnabled methods compute these
 * lists on first use and return the cached result afterwards, so changes to settings or providers
 * show up only after an explicit update call.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class OpenIdProvidersContainer {

  private Iterable<OpenIdProvider> enabled_v1;
  private Iterable<OpenIdProvider> enabled_v2;
  private List<OpenIdProvider> v1;
  private List<OpenIdProvider> v2;

  public OpenIdProvidersContainer() {
  }

  public List<OpenIdProvider> get_v1() {
    return v1;
  }

  public List<OpenIdProvider> get_v2() {
    return v2;
  }

  /**
   * Each provider goes into exactly one list, v1 when getV2 is false and v2 when it is true, in
   * input order.
   */
  public void setProviders(List<OpenIdProvider> value) {
    v1 = ListSequence.fromList(value).where(new IWhereFilter<OpenIdProvider>() {

      public boolean accept(OpenIdProvider p) {
        return p.getV2() == false;
      }

    }).toListSequence();
    v2 = ListSequence.fromList(value).where(new IWhereFilter<OpenIdProvider>() {

      public boolean accept(OpenIdProvider p) {
        return p.getV2() == true;
      }

    }).toListSequence();
  }

  public void updateEnabled_v1() {
    final Entity settings = OpenIdSettingsImpl.getGlobal();
    // A provider with id 3 is kept only if enabledDescriptors holds a descriptor whose id property
    // is 3; the kept providers are ordered by id.
    enabled_v1 = ListSequence.fromList(v1).where(new IWhereFilter<OpenIdProvider>() {

      public boolean accept(OpenIdProvider pr) {
        return !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.<Entity>getToMany(settings, "enabledDescriptors"), "OpenIdProviderDescriptor", new PropertyEqual("id", pr.getId()))));
      }

    }).sort(new ISelector<OpenIdProvider, Comparable<?>>() {

      public Comparable<?> select(OpenIdProvider it) {
        return it.getId();
      }

    }, true);
  }

  public void updateEnabled_v2() {
    final Entity settings = OpenIdSettingsImpl.getGlobal();
    enabled_v2 = ListSequence.fromList(v2).where(new IWhereFilter<OpenIdProvider>() {

      public boolean accept(OpenIdProvider pr) {
        return !(QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.<Entity>getToMany(settings, "enabledDescriptors"), "OpenIdProviderDescriptor", new PropertyEqual("id", pr.getId()))));
      }

    }).sort(new ISelector<OpenIdProvider, Comparable<?>>() {

      public Comparable<?> select(OpenIdProvider it) {
        return it.getId();
      }

    }, true);
  }

  /**
   * Checks for null outside and again inside the lock on this container, so concurrent first calls
   * compute the list once.
   */
  public Iterable<OpenIdProvider> getEnabled_v1() {
    if (enabled_v1 == null) {
      synchronized (this) {
        if (enabled_v1 == null) {
          updateEnabled_v1();
        }
      }
    }
    return enabled_v1;
  }

  public Iterable<OpenIdProvider> getEnabled_v2() {
    if (enabled_v2 == null) {
      synchronized (this) {
        if (enabled_v2 == null) {
          updateEnabled_v2();
        }
      }
    }
    return enabled_v2;
  }

}
