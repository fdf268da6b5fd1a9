/*
 * Highest-priority job that clears the entire text index through the manager, logging before and
 * after.
 */
package jetbrains.exodus.textindex.async;

import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.jetbrains.annotations.NotNull;

public final class ClearIndexJob extends AbstractTextIndexJob {

    public ClearIndexJob(@NotNull final TextIndexManagerBase processor) {
        super(processor, Priority.highest);
    }

    @Override
    protected void execute() throws Throwable {
        process(getProcessor());
    }

    /**
     * The method is static with package access so that ReindexJob can run the clear step inline.
     * It does nothing once the manager is finished.
     */
    static void process(TextIndexManagerBase manager) throws Throwable {
        if (manager.isFinished()) {
            return;
        }
        TextIndexManagerBase.logInfo("Clearing text index...");
        manager.clearIndexImpl();
        TextIndexManagerBase.logInfo("Text index cleared.");
    }

    @Override
    public String getName() {
        return "Clear text index";
    }

}
