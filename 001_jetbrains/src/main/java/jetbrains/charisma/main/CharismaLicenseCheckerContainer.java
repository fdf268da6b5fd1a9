/*
 * Lazily builds and caches one CharismaLicenseChecker from the stored key, guarded by synchObject.
 * init registers a listener on the application metadata entity, and destroy removes it. When that
 * entity is updated, the listener clears the cache and reapplies license restrictions, so the next
 * getOrCreate decodes the current key.
 */
package jetbrains.charisma.main;

import java.security.GeneralSecurityException;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

public class CharismaLicenseCheckerContainer {
    private final Object synchObject = new Object();
    private CharismaLicenseChecker checker;
    private final IEntityListener listener;
    private final Entity applicationMetaData;

    public CharismaLicenseCheckerContainer(Entity applicationMetaData) {
        this.applicationMetaData = applicationMetaData;
        this.listener = new EntityAdapter<Entity>() {
            @Override
            public void updatedSyncBeforeConstraints(Entity old, Entity current) {
                synchronized (CharismaLicenseCheckerContainer.this.synchObject) {
                    // Cleared under the same lock getOrCreate uses, so a concurrent read can't
                    // return the stale instance after this point.
                    checker = null;
                }
                // Called outside the lock; the checkFlag calls inside it rebuild the checker
                // through getOrCreate.
                CharismaLicenseChecker.applyLicenseRestrictions();
            }
        };
    }

    /**
     * If the constructor throws, checker stays null, so every later call retries decoding.
     */
    CharismaLicenseChecker getOrCreate() throws GeneralSecurityException {
        synchronized (synchObject) {
            final CharismaLicenseChecker licenseChecker = checker;
            if (licenseChecker == null) {
                final CharismaLicenseChecker newChecker = new CharismaLicenseChecker();
                checker = newChecker;
                return newChecker;
            }
            return licenseChecker;
        }
    }

    public void init() {
        EventsMultiplexer.getInstance().addListener(applicationMetaData, listener);
    }

    public void destroy() {
        EventsMultiplexer.removeListenerSafe(applicationMetaData, listener);
    }
}
