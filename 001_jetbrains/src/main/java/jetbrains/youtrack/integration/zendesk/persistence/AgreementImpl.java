/*
 * Persistent class for Agreement entities, a kind of networked help desk entity. New agreements
 * start as pending, and a before-flush check makes an accepted agreement require both a project
 * and a status field. It maps a remote user, by sharing uuid and name, to a local user, creating
 * that user and a UserSharingInfo link the first time. It also declines an agreement remotely
 * before removing it locally.
 */
package jetbrains.youtrack.integration.zendesk.persistence;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.user.PasswordGenerator;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.zendesk.rest.NHDRest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgreementImpl extends NetworkedHelpDeskEntityImpl {

  private static String __ENTITY_TYPE__ = "Agreement";
  protected static Log log = LogFactory.getLog(AgreementImpl.class);

  public void run() {
    // Registers this instance under the Agreement type; the static constructor later fetches it by
    // that type name.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String uuid, String _entityType_) {
    Entity _newInstance_ = super._constructor(uuid, _entityType_);
    // Every agreement built through this path starts as pending, which is the state
    // AgreementListener checks for before sending an accepted agreement.
    DirectedAssociationSemantics.setToOne(_newInstance_, "status", AgreementStatusImpl.PENDING.get());
    return _newInstance_;
  }

  public void executeBeforeFlushTrigger(Entity entity) {
    super.executeBeforeFlushTrigger(entity);
    // Both checks apply only to accepted agreements, so pending, declined or inactive agreements
    // may lack a project and a status field.
    if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "status"), AgreementStatusImpl.ACCEPTED.get())) {
      if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "project"), null)) {
        // A removed entity is not attached to the validation error. Otherwise the entity goes with
        // the localized message so the error points at it.
        throw EntityOperations.isRemoved(entity) ?
            new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agreement.Project_should_be_set_for_accepted_agreement", new Object[]{}))) :
            new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agreement.Project_should_be_set_for_accepted_agreement", new Object[]{}), (TransientEntity) entity));
      }
      if (EntityOperations.equals(AssociationSemantics.<Entity>getToOne(entity, "statusField"), null)) {
        throw EntityOperations.isRemoved(entity) ?
            new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agreement.Status_field_should_be_set_for_accepted_agreement", new Object[]{}))) :
            new ConstraintsValidationException(new UserConstraintValidationException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Agreement.Status_field_should_be_set_for_accepted_agreement", new Object[]{}), (TransientEntity) entity));
      }
    }
  }

  /**
   * Resolves the local user for a remote user. It first looks for an existing UserSharingInfo with
   * this uuid under this agreement, then for a user matching by full name, then by login, and
   * creates a new user if none matches. Every path except the first records a new sharing info
   * link.
   */
  public Entity getYTUser(final String uuid, final String nhdLogin, final Entity entity) {
    Entity userInfo = QueryOperations.getFirst(QueryOperations.query(null, "UserSharingInfo", new And(new LinkEqual("agreement", entity), new PropertyEqual("uuid", uuid))));
    if (!EntityOperations.equals(userInfo, null)) {
      return AssociationSemantics.<Entity>getToOne(userInfo, "user");
    }
    Entity ytUser;
    // Spaces become underscores for the login lookup and for creation, so 'Support Team' gives
    // login 'Support_Team'. The raw name is what gets matched and stored as the full name.
    String ytLogin = nhdLogin.replace(" ", "_");
    ytUser = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("fullName", nhdLogin)));
    if (EntityOperations.equals(ytUser, null)) {
      ytUser = QueryOperations.getFirst(QueryOperations.query(null, "User", new PropertyEqual("login", ytLogin)));
    }
    if (EntityOperations.equals(ytUser, null)) {
      ytUser = UserImpl.constructor(ytLogin, true);
      PrimitiveAssociationSemantics.set(ytUser, "fullName", nhdLogin, String.class);
      // A new user gets a generated password, stored hashed, and is flushed before the sharing
      // info record links to it.
      PrimitiveAssociationSemantics.setHashed(ytUser, "password", PasswordGenerator.generate());
      DnqUtils.getCurrentTransientSession().flush();
    }
    // Records the uuid mapping, so the next call for this remote user under this agreement returns
    // at the first lookup.
    UserSharingInfoImpl.constructor(ytUser, entity, uuid);
    return ytUser;
  }

  /**
   * Part of the text that generateUuidAndSet hashes into the uuid.
   */
  protected String getEntityType(Entity entity) {
    return "agreement";
  }

  /**
   * Also part of the uuid hash input. When senderUrl is unset, Java string concatenation adds the
   * text null.
   */
  protected String getSenderUrl(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "senderUrl", String.class, null);
  }

  /**
   * Static factory that takes the registered Agreement instance and builds a new pending entity
   * with the given uuid.
   */
  public static Entity constructor(String uuid) {
    AgreementImpl _NE_jetbrains_youtrack_integration_zendesk_persistence_AgreementImpl_0_ = ((AgreementImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__));
    Entity _newInstance_ = _NE_jetbrains_youtrack_integration_zendesk_persistence_AgreementImpl_0_._constructor(uuid, __ENTITY_TYPE__);
    return _newInstance_;
  }

  /**
   * Marks the agreement declined and tries to send that status to the remote side.
   */
  public static void deleteAgreement(Entity agreement) {
    try {
      DirectedAssociationSemantics.setToOne(agreement, "status", AgreementStatusImpl.DECLINED.get());
      new NHDRest(agreement).putAgreement();
    } catch (Exception e) {
      if (log.isWarnEnabled()) {
        log.warn("Exception on declining agreement", e);
      }
    }
    EntityOperations.remove(agreement);
  }
}
