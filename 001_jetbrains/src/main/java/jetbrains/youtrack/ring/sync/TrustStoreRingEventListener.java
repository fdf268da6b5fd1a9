/*
 * Listens for Hub certificate events, but all three handlers are empty, so added, updated and
 * removed certificates cause no local change.
 */
package jetbrains.youtrack.ring.sync;

import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.api.ssl.Certificate;

public class TrustStoreRingEventListener extends FilteringRingEventListener<Certificate> {
  public TrustStoreRingEventListener() {
  }

  protected void handleUpdated(Event event) {
  }

  protected void handleAdded(Event event) {
  }

  protected void handleRemoved(Event event) {
  }
}
