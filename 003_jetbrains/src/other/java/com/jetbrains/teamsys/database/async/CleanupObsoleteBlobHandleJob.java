/*
 * A background job that deletes one blob handle from a store's blob vault; constructing it also
 * queues it at normal priority on the shared processor.
 */
package com.jetbrains.teamsys.database.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.database.BerkeleyDbEntityStore;

import org.jetbrains.annotations.NotNull;

/**
 * Part of the asynchronous version of blob operations
 */
public class CleanupObsoleteBlobHandleJob extends Job {

    @NotNull private final BerkeleyDbEntityStore _store;
    private final long _blobHandle;

    public CleanupObsoleteBlobHandleJob(@NotNull final BerkeleyDbEntityStore store, final long blobHandle) {
        super();
        setProcessor(EntityStoreSharedAsyncProcessor.getInstance());
        _store = store;
        _blobHandle = blobHandle;
        // Queued last, after both fields are set, because execute may run on a processor thread as
        // soon as the job is queued.
        queue(Priority.normal);
    }

    @Override
    protected void execute() throws Throwable {
        _store.getBlobVault().delete(_blobHandle);
    }
}
