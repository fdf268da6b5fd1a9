/*
 * Inside a transaction, rewrites the Jabber fields of the "notificationsConfig" entity from
 * configuration parameters: server, port, login, a derived password, and a cleared service name.
 * If any write changed the entity, configuration is initialised again. Applies whenever the
 * installation is hosted, without consulting the base class condition.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.ConfigurationParameter;
import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

import org.apache.commons.codec.digest.DigestUtils;

public class RefactoringHostedJabberAccount extends Refactoring {

  public boolean shouldApply(Entity applicationMetaData) {
    return ConfigurationUtil.isYoutrackHosted();
  }

  public void apply(Entity applicationMetaData) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {

        Entity nc = (Entity) ServiceLocator.getBean("notificationsConfig");

        // The server is stored first and then read back, so the emptiness test sees the stored
        // value; a non-empty server leaves enableJabber as it was.
        PrimitiveAssociationSemantics.set(nc, "jabberServer", ConfigurationParameter.getParameter("jabberServer"), String.class);
        if (isEmpty((String) PrimitiveAssociationSemantics.get(nc, "jabberServer", String.class, null))) {
          PrimitiveAssociationSemantics.set(nc, "enableJabber", Boolean.valueOf(false), Boolean.class);
        }

        String jabberPortParam = ConfigurationParameter.getParameter("jabberPort");
        // A missing or empty parameter gives 5222; a non-numeric value makes parseInt throw, which
        // propagates out of the transaction body.
        PrimitiveAssociationSemantics.set(nc, "jabberPort", Integer.valueOf(((jabberPortParam != null && jabberPortParam.length() > 0) ? Integer.parseInt(jabberPortParam) : 5222)), Integer.class);
        PrimitiveAssociationSemantics.set(nc, "jabberLogin", ConfigurationParameter.getParameter("domain"), String.class);
        // Lowercase hex MD5 of the domain followed by the secret word; the leading "" forces
        // string concatenation, so a null parameter contributes the text "null".
        PrimitiveAssociationSemantics.set(nc, "jabberPassword", DigestUtils.md5Hex("" + ConfigurationParameter.getParameter("domain") + ConfigurationParameter.getParameter("jabberSecretWord")), String.class);
        PrimitiveAssociationSemantics.set(nc, "jabberServiceName", null, String.class);

        // Only reinitialises when at least one of the assignments above altered a stored value.
        if (EntityOperations.hasChanges((TransientEntity) nc)) {
          ConfigurationUtil.initConfiguration();
        }
      }
    });
  }

  /**
   * Whitespace-only strings count as non-empty.
   */
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }
}
