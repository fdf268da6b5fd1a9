package jetbrains.charisma.standalone;

import java.util.List;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.main.SecurityRequestProcessorImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.user.UserProfileImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

/**
 * Test scope: the program's per-request gate (SecurityRequestProcessorImpl) with the licence branch
 * of getCustomResponse not consulted. Sign-in, basic authentication, guest, REST and file access
 * stay the program's; after the licence branch the rest of getCustomResponse runs as written.
 */
public class LicenceGateNotConsulted extends SecurityRequestProcessorImpl {
  @Override
  public ResponseAction getCustomResponse(RequestUri requestUri) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
      public ResponseAction invoke() {
        Boolean b = (Boolean) BaseApplication.getSessionField("shouldChangeLoginCredentials", true);
        if (b != null && b) {
          BaseApplication.setSessionField("shouldChangeLoginCredentials", false, true);
          final Entity u = CurrentUserResidence.getResident();
          if (!EntityOperations.equals(u, null) && ((UserProfileImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(u, "profile"), "UserProfile")).isAccessible(Operation.READ, AssociationSemantics.getToOne(u, "profile"))) {
            return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("User", "userLogin", new QueryParameter[0]));
          }
        }
        return null;
      }
    });
  }

  /**
   * Puts this gate first in the request chain in place of the program's.
   */
  public static class FirstInChain implements BeanFactoryPostProcessor {
    public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) {
      List<?> processors = (List<?>) factory.getBeanDefinition("centralManager").getPropertyValues().getPropertyValue("requestProcessors").getValue();
      ((BeanDefinitionHolder) processors.get(0)).getBeanDefinition().setBeanClassName(LicenceGateNotConsulted.class.getName());
    }
  }
}
