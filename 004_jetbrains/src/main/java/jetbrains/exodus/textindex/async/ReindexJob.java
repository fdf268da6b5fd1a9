/*
 * Job at highest priority that rebuilds the index in two steps in this order: clear every
 * document, then queue every entity of the indexed types for indexing.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public class ReindexJob extends AbstractTextIndexJob {

    public ReindexJob(@NotNull TextIndexManagerBase textIndexManager) {
        super(textIndexManager, Priority.highest);
    }

    protected final void execute() throws Throwable {
        final TextIndexManagerBase processor = getProcessor();
        // Clearing must come first; otherwise the freshly queued documents could be wiped by the
        // clear.
        ClearIndexJob.process(processor);
        QueueUnindexedDocumentsJob.process(processor);
    }

    public String getName() {
        return "Rebuild text index";
    }
}
