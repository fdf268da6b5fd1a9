/*
 * Exports authentication modules and builds each user's authentication details for the export
 * target. export asks every factory in the providersContainer bean to find or create its modules
 * through the client, and collects the holders they return. getUserDetails then picks, for each
 * stored authentication record of a user, the first holder that matches it. Holders are filled
 * only in export, so calling getUserDetails earlier yields just the login details. Progress and
 * skipped records go to the export log entity reached through log().
 */
package jetbrains.youtrack.ring.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.ShapasswordJSON;
import jetbrains.jetpass.client.accounts.AuthModuleClient;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.JabberJSON;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AuthProvidersExportJob extends ExportJob {
  /**
   * Filled by export in factory order, and findFirst in getUserDetails depends on that order when
   * several holders match one record.
   */
  private List<ProviderHolder> holders = ListSequence.fromList(new ArrayList<ProviderHolder>());
  private ProviderContainer container;
  private AuthModuleClient client;

  public AuthProvidersExportJob(AuthModuleClient client, Entity settings, AtomicBoolean stopped) {
    super(settings, stopped);
    this.client = client;
    container = (ProviderContainer) ServiceLocator.getBean("providersContainer");
  }

  @Override
  public void export() {
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).info("Auth modules export started", log());
    for (ProviderFactory providerFactory : ListSequence.fromList(this.container.getFactories())) {
      // The stop flag is checked before each factory. On stop, the holders gathered so far remain
      // and no finish message is logged.
      if (stopped.get()) {
        return;
      }
      ListSequence.fromList(this.holders).addSequence(ListSequence.fromList(providerFactory.getOrCreate(this.client, log())));
    }
    ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).info("Auth modules export finished", log());
  }

  public Iterable<DetailsJSON> getUserDetails(Entity user, boolean update) {
    List<DetailsJSON> details = ListSequence.fromList(new ArrayList<DetailsJSON>());

    // Login details always come first, so the result is never empty, even for a user with no other
    // records.
    ListSequence.fromList(details).addElement(getLoginuserdetailsJSON(user, update));

    MessageContext msgContext = MessageContext.user(user);
    for (final Entity userData : Sequence.fromIterable(QueryOperations.query(null, "BaseUserData", new LinkEqual("user", user)))) {
      // RingUserData records are skipped outright, with no log entry.
      if (DnqUtils._instanceOf(userData, "RingUserData")) {
        continue;
      }
      ProviderHolder holder = ListSequence.fromList(holders).findFirst(new IWhereFilter<ProviderHolder>() {
        @Override
        public boolean accept(ProviderHolder it) {
          return it.matches(userData);
        }
      });
      String authDataType = userData.getType();
      // Unsupported record types are logged only at debug level, which ExportLogImpl does not
      // store.
      if (holder == null) {
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).debug(String.format("Export of %s of user %s is not supported", authDataType, msgContext.getPlaceholder()), msgContext, log());
        continue;
      }
      DetailsJSON detail;
      // A RuntimeException from one holder loses only that record: it is logged as a warning and
      // the loop moves on.
      try {
        detail = holder.createUserDetails(userData);
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).debug(String.format("Exporting %s of user %s.", authDataType, msgContext.getPlaceholder()), msgContext, log());
      } catch (RuntimeException ex) {
        ((ExportLogImpl) DnqUtils.getPersistentClassInstance(log(), "ExportLog")).warn(String.format("Can't export %s of %s. %s", authDataType, msgContext.getPlaceholder(), ex.getMessage()), msgContext, log());
        continue;
      }
      details.add(detail);
    }
    return details;
  }

  public LoginuserdetailsJSON getLoginuserdetailsJSON(Entity user, boolean update) {
    LoginuserdetailsJSON loginuserdetailsJSON = new LoginuserdetailsJSON();
    loginuserdetailsJSON.setOriginService(null);
    // A missing login becomes the literal "<no user>"; email and jabber are wrapped even when
    // null.
    loginuserdetailsJSON.setLogin((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    loginuserdetailsJSON.setEmail(email((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null)));
    loginuserdetailsJSON.setJabber(jabber((String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null)));
    // Only non-update requests carry the stored password hash.
    if (!update) {
      ShapasswordJSON pass = new ShapasswordJSON();
      pass.setHashedValue((String) PrimitiveAssociationSemantics.get(user, "password", String.class, null));
      loginuserdetailsJSON.setPassword(pass);
    }
    return loginuserdetailsJSON;
  }

  /**
   * Wraps the value unchanged, null included.
   */
  private static EmailJSON email(String email) {
    EmailJSON json = new EmailJSON();
    json.setEmail(email);
    return json;
  }

  private static JabberJSON jabber(String jabber) {
    JabberJSON json = new JabberJSON();
    json.setJabber(jabber);
    return json;
  }
}
