/*
 * Serves the mailbox log as an HTTP download through one action, exportMailboxLog, under the
 * exportlog factory. createAction matches that name without regard to case and returns null for
 * any other name. The action builds the log path from the application's domain and hands it to
 * LogExport's response, which streams the file. Basic authentication is demanded unless the
 * current user holds the application-admin permission.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.IOException;
import java.io.PrintWriter;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.runtime.response.ResponseAction;

public class ExportLog_Controller extends ActionFactory {


  public ExportLog_Controller() {
    super("exportlog");
  }

  public ActionController createAction(String actionName, String windowId) {
    if ("exportMailboxLog".equalsIgnoreCase(actionName)) {
      return new ExportMailboxLogAction(windowId, this);
    }
    return null;
  }

  public static class ExportMailboxLogAction extends SimpleActionController {
    public ExportMailboxLogAction(String actionId, ActionFactory actionFactory) {
      super("exportMailboxLog", actionId, actionFactory);
    }

    protected ResponseAction processSimpleAction() {
      try {
        Entity amd = (Entity) ServiceLocator.getBean("applicationMetaData");
        // The path embeds the "domain" value read from the application metadata bean.
        String logFileName = "/mnt/disk0/" + PrimitiveAssociationSemantics.getBlobAsString(amd, "domain") + "/logs/mailbox.log";
        return new LogExport.ResponseAxion(logFileName) {
          // Left empty because doAction streams the file itself and does not call process.
          protected void process(PrintWriter wr) throws IOException {
          }
        };
      } catch (Exception e) {
        // Any failure while building the response is rethrown unchecked.
        throw new RuntimeException(e);
      }
    }

    public boolean requiresBasicAuth() {
      // True, so credentials are requested, when the current resident lacks ADMIN_APP.
      return !((UserImpl) DnqUtils.<UserImpl>getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident());
    }

    protected String getBasicAuthRealm() {
      return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }
  }

}
