/*
 * Starts a compressed database backup on the shared async job processor and returns once the job
 * has begun, not when it ends. A latch links the caller's thread to the queued job, and the
 * recorded start time together with the latch state tells whether a backup is running.
 */
package jetbrains.charisma.main;

import java.io.File;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.locks.Latch;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.exodus.exceptions.ExodusException;
import jetbrains.exodus.util.BackupBean;
import jetbrains.exodus.util.CompressBackupUtil;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class AsyncBackupBean {
    private final BackupBean backupBean;
    /**
     * Held from the moment asyncBackup begins until the queued job records its start time; a
     * second caller blocks on it meanwhile.
     */
    private final Latch backupStarted = Latch.create();

    public AsyncBackupBean(final BackupBean backupBean) {
        this.backupBean = backupBean;
    }

    public void asyncBackup() {
        try {
            backupStarted.acquire();

            final Job job = new Job() {
                @Override
                protected void execute() throws Throwable {
                    // Start ticks are set before the latch is released, so isBackuping reports
                    // true without a gap once the caller returns.
                    backupBean.setBackupStartTicks(System.currentTimeMillis());
                    backupStarted.release();
                    CompressBackupUtil.backup(backupBean, new File(backupBean.getBackupPath()), backupBean.getBackupNamePrefix(), backupBean.getBackupToZip());
                }
            };
            EntityStoreSharedAsyncProcessor.getInstance().queue(job);

            // Blocks until the job's release, then frees the latch at once, so the method returns
            // only after the backup has begun.
            backupStarted.acquire();
            backupStarted.release();
        } catch (InterruptedException e) {
            // Interruption while waiting on the latch is rethrown unchecked.
            throw new ExodusException(e);
        }
    }

    public boolean isBackuping() {
        // Reads start ticks from the bean looked up by name, not from the field.
        return backupStarted.getOwnerName() != null || ((BackupBean) ServiceLocator.getBean("backupBean")).getBackupStartTicks() > 0;
    }
}
