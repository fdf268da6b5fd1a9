/*
 * Builds the list of Hub user details for a local user. The first entry is always a login entry
 * carrying login, email, jabber and password hash. Then, for each attached user data record that
 * is not Ring data, the first provider holder that matches it creates an extra entry. The holders
 * are filled by init from every provider factory in the providers container, so init must run
 * before getUserDetails; otherwise only the login entry is produced.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.jetpass.auth.module.core.rest.client.json.LoginuserdetailsJSON;
import jetbrains.jetpass.auth.module.core.rest.client.json.ShapasswordJSON;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.EmailJSON;
import jetbrains.jetpass.rest.dto.JabberJSON;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.ring.export.ExportLogImpl;
import jetbrains.youtrack.ring.export.ProviderContainer;
import jetbrains.youtrack.ring.export.ProviderFactory;
import jetbrains.youtrack.ring.export.ProviderHolder;
import jetbrains.youtrack.ring.login.AuthClientWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserDetailsConverter {
  private static String HUB_EMAIL_REGEXP = "([\\w-]+([\\+\\.][\\w-]+)*)@([\\w-]+\\.)+[a-z]{2,}$";
  private static Pattern HUB_EMAIL_PATTERN = Pattern.compile(HUB_EMAIL_REGEXP, Pattern.CASE_INSENSITIVE);
  protected static Log log = LogFactory.getLog(UserDetailsConverter.class);
  private List<ProviderHolder> holders = ListSequence.fromList(new ArrayList<ProviderHolder>());

  public void init() {
    // Each factory contributes its holders, created against the auth module client with long
    // timeouts; a second call appends them again rather than replacing them.
    for (ProviderFactory providerFactory : ListSequence.fromList((((ProviderContainer) (ServiceLocator.getBean("providersContainer")))).getFactories())) {
      ListSequence.fromList(this.holders).addSequence(ListSequence.fromList(providerFactory.getOrCreate((((AuthClientWrapper) (ServiceLocator.getBean("ringAuthClient")))).getAccountsClientWithLongTimeouts().getAuthModuleClient(), ExportLogImpl.constructor())));
    }
  }

  public Iterable<DetailsJSON> getUserDetails(Entity user) {
    List<DetailsJSON> details = ListSequence.fromList(new ArrayList<DetailsJSON>());
    ListSequence.fromList(details).addElement(getLoginuserdetailsJSON(user));
    // Queries every BaseUserData linked to this user; Ring data records are skipped since they are
    // not exported as provider details.
    for (final Entity userData : Sequence.fromIterable(((Iterable<Entity>) QueryOperations.query(null, "BaseUserData", new LinkEqual("user", user))))) {
      if (DnqUtils._instanceOf(userData, "RingUserData")) {
        continue;
      }
      // Only the first matching holder is used; a record with no matching holder is silently left
      // out.
      ProviderHolder holder = ListSequence.fromList(holders).findFirst(new IWhereFilter<ProviderHolder>() {
        public boolean accept(ProviderHolder it) {
          return it.matches(userData);
        }
      });
      if (holder == null) {
        continue;
      }
      DetailsJSON detail;
      try {
        detail = holder.createUserDetails(userData);
      } catch (RuntimeException Ex) {
        if (log.isErrorEnabled()) {
          log.error("Unable to resolve user details", Ex);
        }
        continue;
      }
      details.add(detail);
    }
    return details;
  }

  public LoginuserdetailsJSON getLoginuserdetailsJSON(Entity user) {
    LoginuserdetailsJSON loginuserdetailsJSON = new LoginuserdetailsJSON();
    loginuserdetailsJSON.setOriginService(null);
    loginuserdetailsJSON.setLogin((String) PrimitiveAssociationSemantics.get(user, "login", String.class, "<no user>"));
    // An email that is missing or fails the pattern leaves the email field unset instead of
    // failing the export; only invalid ones are logged.
    if (PrimitiveAssociationSemantics.get(user, "email", String.class, null) != null) {
      if (HUB_EMAIL_PATTERN.matcher((CharSequence) PrimitiveAssociationSemantics.get(user, "email", String.class, null)).matches()) {
        EmailJSON json = new EmailJSON();
        json.setEmail((String) PrimitiveAssociationSemantics.get(user, "email", String.class, null));
        loginuserdetailsJSON.setEmail(json);
      } else {
        if (log.isWarnEnabled()) {
          log.warn("Email " + (String) PrimitiveAssociationSemantics.get(user, "email", String.class, null) + " is not valid and cannot be exported into Hub");
        }
      }
    }

    JabberJSON jabber = new JabberJSON();
    // Jabber and password objects are always attached, holding whatever values are stored,
    // including null.
    jabber.setJabber((String) PrimitiveAssociationSemantics.get(user, "jabberAccountName", String.class, null));
    loginuserdetailsJSON.setJabber(jabber);
    ShapasswordJSON pass = new ShapasswordJSON();
    // The stored password value is passed as the hashed value without any conversion.
    pass.setHashedValue((String) PrimitiveAssociationSemantics.get(user, "password", String.class, null));
    loginuserdetailsJSON.setPassword(pass);
    return loginuserdetailsJSON;
  }
}
