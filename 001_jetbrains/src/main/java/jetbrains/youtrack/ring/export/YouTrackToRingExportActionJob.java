/*
 * Runs the YouTrack-to-Ring export as a user action inside a single transaction. It replaces the
 * settings' export log profile with a fresh ExportLog and deletes the old log's messages in
 * batches. Then it runs three jobs in order: auth providers, user groups, users. All jobs share
 * the settings entity and one AtomicBoolean stop flag, so stop() reaches each of them. Messages go
 * to whichever profile log() returns at the time.
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.charisma.persistent.UserActionJob;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.importing.client.ImportClient;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

public class YouTrackToRingExportActionJob extends UserActionJob implements Runnable {
    public static final String EXPORT_JOB_NAME = "YouTrack to Ring export job";
    /**
     * Number of old log messages deleted per pass before each session flush.
     */
    public static final int CLEAR_PACK_SIZE = 100;

    /**
     * Jobs are removed with poll as they run, so a single run empties the queue.
     */
    private Queue<ExportJob> queue = new ArrayDeque<ExportJob>(3);
    private Entity settings;
    private AtomicBoolean stopped;

    public YouTrackToRingExportActionJob(AuthClientWrapper authClientWrapper, Entity settings) {
        super(EXPORT_JOB_NAME);
        this.settings = settings;
        // One flag instance is handed to every job, so a single stop() is visible to all of them.
        stopped = new AtomicBoolean(false);
        BaseAccountsClient accountsClient = authClientWrapper.getAccountsClient();
        ImportClient client = new ImportClient(accountsClient);
        AuthProvidersExportJob providersExportJob = new AuthProvidersExportJob(accountsClient.getAuthModuleClient(), settings, stopped);
        UserGroupExportJob groupExportJob = new UserGroupExportJob(client.getUsersGroupImportClient(), settings, stopped);
        UserExportJob userExportJob = new UserExportJob(client.getUsersImportClient(), accountsClient, providersExportJob, groupExportJob, settings, stopped);

        // The order matters: users refer to Ring group ids and provider details that the two
        // earlier jobs produce.
        queue.add(providersExportJob);
        queue.add(groupExportJob);
        queue.add(userExportJob);

        // Registers this object as the action, so the job framework executes run().
        setAction(this);
    }

    @Override
    public void run() {
        // The whole export, including log cleanup, runs inside one _Txn.run transaction.
        _Txn.run(new _FunctionTypes._void_P0_E0() {
            public void invoke() {
                YouTrackToRingExportActionJob.this.export();
            }
        });
    }

    private void export() {
        long start = System.currentTimeMillis();
        // The old profile is kept before the new log is attached, because from this point log()
        // returns the new profile.
        Entity oldProfile = AssociationSemantics.getToOne(settings, "profile");
        DirectedAssociationSemantics.setToOne(settings, "profile", ExportLogImpl.constructor());
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).info("Starting export...", log());
        // The old profile is removed only when it has messages; an empty old profile is left in
        // place.
        if (!QueryOperations.isEmpty(AssociationSemantics.getToMany(oldProfile, "messages"))) {
            ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).info("Clearing log...", log());
            // Each pass deletes 100 messages while more than 100 remain; with 250, two passes
            // delete 200 and the last 50 are still linked when the profile is removed.
            while (AssociationSemantics.getToManySize(oldProfile, "messages") > CLEAR_PACK_SIZE) {
                // Flushing before every batch keeps each set of pending deletions to at most one
                // batch.
                DnqUtils.getCurrentTransientSession().flush();
                Sequence.fromIterable(QueryOperations.take(AssociationSemantics.getToMany(oldProfile, "messages"), CLEAR_PACK_SIZE)).toListSequence().visitAll(new IVisitor<Entity>() {
                    public void visit(Entity it) {
                        EntityOperations.remove(it);
                    }
                });
            }
            DnqUtils.getCurrentTransientSession().flush();
            EntityOperations.remove(oldProfile);
        }
        // Writes the new log and the deletions before any job starts.
        DnqUtils.getCurrentTransientSession().flush();
        // The finally block logs elapsed seconds on every outcome, including interruption; 2500 ms
        // prints as "2.5s.".
        try {
            ExportJob current;
            while ((current = queue.poll()) != null) {
                // The flag is checked only between jobs here; a job already running is not stopped
                // at this point.
                if (stopped.get()) {
                    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).warn("Export interrupted", log());
                    return;
                }
                current.export();
            }

            ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).info("Export finished", log());
        } catch (RuntimeException e) {
            ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).error("Export failed: " + e.getMessage(), log());
            // The session is flushed so the error entry is written before the exception is
            // rethrown to the transaction.
            DnqUtils.getCurrentTransientSession().flush();
            throw e;
        } finally {
            ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).info("Elapsed time: " + ((System.currentTimeMillis() - start) / 1000.0) + "s.", log());
        }
    }

    /**
     * Only sets the shared flag; the export ends at its next check of the flag.
     */
    public void stop() {
        stopped.set(true);
    }

    /**
     * Returns the settings' current ExportLog; once export() has started, this is the new profile.
     */
    private Entity log() {
        return AssociationSemantics.getToOne(settings, "profile");
    }
}
