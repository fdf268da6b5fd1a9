package jetbrains.mps.businessRules.runtime;

import jetbrains.exodus.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.concurrent.Executor;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import webr.framework.controller.BeanContainer;
import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;
import webr.framework.controller.WebLocalScope;

public class TransactionalExecutor implements Executor {
    // The bean container of the program that made this executor: scheduled rules run on the
    // scheduler's threads, which have none.
    private final BeanContainer container = BeanContainerAwareSingleThreadDelegatingJobProcessor.currentContainer();

    public TransactionalExecutor() {
    }

    public void execute(final Runnable runnable) {
        boolean bind = container != null && BeanContainerAwareSingleThreadDelegatingJobProcessor.currentContainer() == null;
        if (bind) {
            WebLocalScope.setLocalBeanContainer(container);
        }
        try {
            executeInTransaction(runnable);
        } finally {
            if (bind) {
                WebLocalScope.removeLocalBeanContainer();
            }
        }
    }

    private void executeInTransaction(final Runnable runnable) {
        // Checked before beginTransientSession: only a session begun here is aborted or committed
        // here, and an enclosing session is left to its owner.
        boolean createdSession = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession txn = DnqUtils.beginTransientSession("execute_0");
        try {
            runnable.run();
        } catch (Throwable e) {
            if (createdSession) {
                TransientStoreUtil.abort(e, txn);
            }
            // Runtime exceptions pass through unchanged; errors and checked throwables are wrapped
            // in RuntimeException.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        } finally {
            if (createdSession) {
                TransientStoreUtil.commit(txn);
            }
        }
    }
}
