/*
 * Defines a job that remembers who created it and where, then runs its body later on a job
 * processor as that user. The constructor captures the creating thread's web bean container and
 * current user; execute() reinstates the container, opens a transaction and sets the captured user
 * as a temporary server principal around doExecute(). Both settings are undone in finally blocks,
 * so neither leaks onto the processor thread. The static helpers wrap a plain closure in such a
 * job and queue it.
 */
package jetbrains.charisma.persistent;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobProcessor;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import webr.framework.controller.BeanContainer;
import webr.framework.controller.WebLocalScope;

public abstract class TransactionalImpersonatingJob extends Job {
    private BeanContainer beanContainer;
    private final Entity currentUser;

    /**
     * Runs on the thread that creates the job, so the captured values are those of the request or
     * context that scheduled it.
     */
    public TransactionalImpersonatingJob() {
        this.beanContainer = WebLocalScope.getContainer();
        this.currentUser = CurrentUserResidence.getResident();
    }

    protected final void execute() throws Throwable {
        // The container is installed on the executing thread first, because the transaction and
        // the principal lookup below run inside it.
        WebLocalScope.setLocalBeanContainer(beanContainer);
        try {
            _Txn.run(new _FunctionTypes._void_P0_E0() {
                public void invoke() {
                    try {
                        ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(currentUser);
                        doExecute();
                    } finally {
                        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
                    }
                }
            });
        } finally {
            // Removed whether the transaction succeeds or fails, so the next job on this thread
            // starts without this job's container.
            WebLocalScope.removeLocalBeanContainer();
        }
    }

    public abstract void doExecute();

    /**
     * The anonymous subclass is created here, on the caller's thread, so it captures the caller's
     * container and user before it is queued.
     */
    public static void execute(JobProcessor proc, Priority priority, final _FunctionTypes._void_P0_E0 job) {
        proc.queue(new TransactionalImpersonatingJob() {
            public void doExecute() {
                job.invoke();
            }
        }, priority);
    }

    public static void execute(JobProcessor proc, final _FunctionTypes._void_P0_E0 job) {
        // Uses Priority.normal when no priority is given.
        execute(proc, Priority.normal, job);
    }

}
