/*
 * Job at highest priority that empties the whole text index through the manager. Its static
 * process method holds the work so that ReindexJob can run the same clearing step inline before
 * requeueing documents.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public final class ClearIndexJob extends AbstractTextIndexJob {

    public ClearIndexJob(@NotNull TextIndexManagerBase textIndexManager) {
        super(textIndexManager, Priority.highest);
    }

    protected void execute() throws Throwable {
        process(getProcessor());
    }

    static void process(final TextIndexManagerBase manager) throws Throwable {
        // A finished manager is left untouched: nothing is logged and nothing is cleared.
        if (manager.isFinished()) {
            return; // the processor is finished
        }
        TextIndexManagerBase.log.info("Clearing text index...");
        // clear all documents from the index
        manager.clearIndexImpl();

        TextIndexManagerBase.log.info("Text index cleared.");
    }

    public String getName() {
        return "Clear text index";
    }
}
