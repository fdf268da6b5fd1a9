/*
 * Reacts to update events about auth modules. It fetches the module by the event's target id
 * through the ringRemoteApi bean and, when the module is the core type, copies its settings into
 * local state: the registration flag goes to applicationMetaData and the captcha flag and keys go
 * to the captcha config. Other module types are ignored, and added and removed events keep the
 * base class's trace-only handling.
 */
package jetbrains.youtrack.ring.sync;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.CaptchaConfigAux;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.api.authority.module.AuthModule;
import jetbrains.jetpass.api.event.Event;
import jetbrains.jetpass.auth.module.core.rest.client.json.CoreauthmoduleJSON;
import jetbrains.jetpass.dao.remote.api.RemoteAPI;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class AuthModuleRingListener extends FilteringRingEventListener<AuthModule> {


  protected void handleUpdated(final Event event) {
    RemoteAPI accounts = ((RemoteAPI) ServiceLocator.getBean("ringRemoteApi"));
    AuthmoduleJSON module = accounts.getAuthModuleDAO().getClient().getAuthModule(event.getTargetId(), null);
    if (module instanceof CoreauthmoduleJSON) {
      CoreauthmoduleJSON coreModule = castToType(module, CoreauthmoduleJSON.class);
      // The flag is stored inverted: registration enabled remotely means
      // disableNewUsersRegistration is false locally.
      PrimitiveAssociationSemantics.set(((Entity) ServiceLocator.getBean("applicationMetaData")), "disableNewUsersRegistration", !(coreModule.isRegistrationEnabled()), Boolean.class);
      // The captcha config is fetched from the bean on each line and updated one property at a
      // time.
      PrimitiveAssociationSemantics.set(((CaptchaConfigAux) ServiceLocator.getBean("captchaConfigAux")).getConfig(), "enabled", coreModule.isCaptchaEnabled(), Boolean.class);
      PrimitiveAssociationSemantics.set(((CaptchaConfigAux) ServiceLocator.getBean("captchaConfigAux")).getConfig(), "privateKey", coreModule.getCaptchaPrivateKey(), String.class);
      PrimitiveAssociationSemantics.set(((CaptchaConfigAux) ServiceLocator.getBean("captchaConfigAux")).getConfig(), "publicKey", coreModule.getCaptchaPublicKey(), String.class);
    }
  }

  /**
   * Returns null when o is not an instance of type; in handleUpdated it runs only after the
   * instanceof check, so it returns the module.
   */
  private static <T> T castToType(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }
}
