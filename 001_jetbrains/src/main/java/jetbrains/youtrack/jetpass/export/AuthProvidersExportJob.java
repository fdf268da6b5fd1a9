/*
 * Gathers provider holders from every configured provider factory, then turns a user's stored
 * authentication records into detail objects for the remote service. export must run first,
 * because getUserDetails can only match a record against holders that export has already added.
 * getUserDetails always puts the login details from getLoginuserdetailsJSON first. It then adds
 * one entry for each non-Jetpass auth record that has a matching holder and converts without a
 * RuntimeException; other records are only logged.
 */
package jetbrains.youtrack.jetpass.export;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.ShapasswordJSON;
import jetbrains.jetpass.client.accounts.AuthProviderClient;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AuthProvidersExportJob extends ExportJob {

  /**
   * Filled by export, in factory order, and read by getUserDetails. getUserDetails uses the first
   * holder whose matches accepts a record, so list order decides which holder wins when two match.
   */
  private List<ProviderHolder> holders = ListSequence.fromList(new ArrayList());
  private ProviderContainer container;
  private AuthProviderClient client;

  public AuthProvidersExportJob(AuthProviderClient client, Entity log, AtomicBoolean stopped) {
    super(log, stopped);
    this.client = client;

    // The factory container is looked up by bean name when the job is built, not passed in by the
    // caller.
    container = (ProviderContainer)ServiceLocator.getBean("jetpassProvidersContainer");
  }

  public void export() {
    ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Auth modules export started", log);
    for (ProviderFactory providerFactory : ListSequence.fromList(container.getFactories())) {
      // The shared stop flag is checked before each factory, so a stop request skips the remaining
      // factories and the closing "finished" log entry.
      if (stopped.get()) {
        return;
      }
      ListSequence.fromList(holders).addSequence(ListSequence.fromList(providerFactory.getOrCreate(client, log)));
    }
    ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).info("Auth modules export finished", log);
  }

  public Iterable<DetailsJSON> getUserDetails(final Entity user, boolean update) {
    List<DetailsJSON> details = ListSequence.fromList(new ArrayList<DetailsJSON>());
    ListSequence.fromList(details).addElement(getLoginuserdetailsJSON(user, update));
    final MessageContext msgContext = MessageContext.user(user);
    // all auth data of the user except the Jetpass one
    for (Entity userData : Sequence.fromIterable(QueryOperations.query(QueryOperations.exclude(QueryOperations.queryGetAll("BaseUserData"), QueryOperations.queryGetAll("JetpassUserData")), "BaseUserData", new LinkEqual("user", user)))) {
      final Entity userData_f = userData;
      // The first matching holder in factory order handles the record. While holders is still
      // empty because export has not run, nothing matches and each record is logged as
      // unsupported.
      ProviderHolder holder = (ProviderHolder)ListSequence.fromList(holders).findFirst(new IWhereFilter<ProviderHolder>() {
        public boolean accept(ProviderHolder it) {
          return it.matches(userData_f);
        }
      });

      final String authDataType = userData.getType();
      if (holder == null) {
        ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).debug(String.format("Export of %s of user %s is not supported", authDataType, msgContext.getPlaceholder()), msgContext, log);
        continue;
      }
      DetailsJSON detail;
      // A RuntimeException from one record's conversion is logged as a warning with its message,
      // and that record is dropped, so the user's other records still export.
      try {
        detail = holder.createUserDetails(userData);
        ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).debug(String.format("Exporting %s of user %s.", authDataType, msgContext.getPlaceholder()), msgContext, log);
      } catch (RuntimeException ex) {
        ((ExportLogImpl)DnqUtils.getPersistentClassInstance(log, "ExportLog")).warn(String.format("Can't export %s of %s. %s", authDataType, msgContext.getPlaceholder(), ex.getMessage()), msgContext, log);
        continue;
      }
      details.add(detail);
    }
    return details;
  }

  public LoginuserdetailsJSON getLoginuserdetailsJSON(Entity user, boolean update) {
    LoginuserdetailsJSON loginuserdetailsJSON = new LoginuserdetailsJSON();
    loginuserdetailsJSON.setOriginService(null);
    // A missing login becomes the literal "<no user>"; email and Jabber name stay null when unset.
    loginuserdetailsJSON.setLogin(PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    loginuserdetailsJSON.setEmail(PrimitiveAssociationSemantics.get(user, "email", String.class, null));
    loginuserdetailsJSON.setJabber(PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null));

    // The stored password hash is sent only when update is false. An update call therefore carries
    // login, email and Jabber name but no password object.
    if (!(update)) {
      ShapasswordJSON pass = new ShapasswordJSON();
      pass.setHashedValue(PrimitiveAssociationSemantics.get(user, "password", String.class, null));
      loginuserdetailsJSON.setPassword(pass);
    }
    return loginuserdetailsJSON;
  }

}
