/*
 * Receives Hub events filtered to KeyStore objects and takes no action on any: the added, updated
 * and removed handlers are empty.
 */
package jetbrains.youtrack.ring.sync;

import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.api.ssl.KeyStore;

public class KeyStoreRingEventListener extends FilteringRingEventListener<KeyStore> {
  @Override
  protected void handleAdded(Event event) {

  }

  @Override
  protected void handleUpdated(Event event) {

  }

  @Override
  protected void handleRemoved(Event event) {
  }

}
