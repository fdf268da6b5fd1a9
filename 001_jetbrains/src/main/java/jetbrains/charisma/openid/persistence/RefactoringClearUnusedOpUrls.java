/*
 * A one-time data migration that deletes every OpenID endpoint URL entity not referenced through
 * opUrl by any OpenIdUserData, OpenIdAssotiation or OpenIdNonce entity. It logs each deletion as a
 * warning and then records itself as applied in the metadata entity.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringClearUnusedOpUrls extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringClearUnusedOpUrls.class);

  @Override
  public void apply(final Entity metaInf) {
    Iterable<Entity> opUrls = QueryOperations.<Entity>queryGetAll("OpenIdOpURL");
    for (Entity opUrl : opUrls) {
      // The checks short-circuit, so each later entity type is queried only while no reference has
      // been found.
      boolean unused = QueryOperations.isEmpty(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("opUrl", opUrl)))
          && QueryOperations.isEmpty(QueryOperations.query(null, "OpenIdAssotiation", new LinkEqual("opUrl", opUrl)))
          && QueryOperations.isEmpty(QueryOperations.query(null, "OpenIdNonce", new LinkEqual("opUrl", opUrl)));
      if (unused) {
        if (log.isWarnEnabled()) {
          // The url is read only for this message, and only when warning output is enabled.
          log.warn("Found unused OpenIdOpUrl: " + (String) PrimitiveAssociationSemantics.get(opUrl, "url", String.class, null) + " will be removed.");
        }
        // Removal happens inside the same loop over all OpenIdOpURL entities that is being
        // checked.
        EntityOperations.remove(opUrl);
      }
    }
    ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(metaInf, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaInf);
  }

}
