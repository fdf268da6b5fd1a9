/*
 * Watches updates to Agreement entities and sends the agreement to the remote help desk over REST
 * when its status moves from pending to accepted.
 */
package jetbrains.youtrack.integration.zendesk.listener;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.youtrack.integration.zendesk.persistence.AgreementStatusImpl;
import jetbrains.youtrack.integration.zendesk.rest.NHDRest;

public class AgreementListener extends EntityAdapter<Entity> {

  public void updatedAsync(Entity old, Entity current) {
    // Only the exact change from pending to accepted triggers the send. Saving an agreement that
    // is already accepted, or moving one from declined or inactive, sends nothing.
    if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(old, "status"), AgreementStatusImpl.PENDING.get()) && EntityOperations.equals(AssociationSemantics.<Entity>getToOne(current, "status"), AgreementStatusImpl.ACCEPTED.get())) {
      new NHDRest(current).putAgreement();
    }
  }
}
