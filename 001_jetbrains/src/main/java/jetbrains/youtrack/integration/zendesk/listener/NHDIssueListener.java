/*
 * Hooks issue updates just before they are flushed. For an issue that has ticket sharing info, it
 * schedules a background job that pushes the ticket to the remote help desk through the REST
 * client built for that info's agreement. When the job is scheduled it captures the current user
 * and the sharing info entity. It later runs on the integrations job processor, inside a
 * transaction, under a temporary server principal set to that user.
 */
package jetbrains.youtrack.integration.zendesk.listener;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.CharismaJob;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.zendesk.persistence.TicketSharingInfoImpl;
import jetbrains.youtrack.integration.zendesk.rest.NHDRest;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class NHDIssueListener extends EntityAdapter<Entity> {

  /**
   * Delay handed to queueIn for every scheduled ticket push, in whatever unit the job processor
   * uses.
   */
  private static final int JOB_QUEUE_INTERVAL = 60;

  public void updatedSyncBeforeFlush(Entity old, final Entity current) {
    final Entity ticketSharingInfo = TicketSharingInfoImpl.getInfoForIssue(current);
    final Entity currentUser = CurrentUserResidence.getResident();

    // A job is queued only when the issue has sharing info and that sharing info entity has no
    // pending changes of its own in this session.
    if (!EntityOperations.equals(ticketSharingInfo, null) && !EntityOperations.hasChangesExcepting((TransientEntity) ticketSharingInfo, new String[0])) {
      BeanContainerAwareSingleThreadDelegatingJobProcessor integrationsJobProcessor = (BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("integrationsJobProcessor");
      // The job is built from the issue's id, which is read through the registered Issue
      // persistent class.
      CharismaJob job = new CharismaJob(((IssueImpl) DnqUtils.getPersistentClassInstance(current, "Issue")).getId(current)) {
        @Override
        protected void execute() throws Throwable {
          try {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(currentUser);
            // The agreement lookup and the REST push both happen inside _Txn.run on the job's
            // thread, not in the session where the listener fired.
            _Txn.run(new _FunctionTypes._void_P0_E0() {
              @Override
              public void invoke() {
                Entity agreement = AssociationSemantics.<Entity>getToOne(ticketSharingInfo, "agreement");
                new NHDRest(agreement).putTicket(ticketSharingInfo);
              }
            });
          } finally {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
          }
        }
      };
      // The job is handed to the processor with the fixed delay rather than run inside the flush.
      integrationsJobProcessor.queueIn(job, JOB_QUEUE_INTERVAL);
    }
  }
}
