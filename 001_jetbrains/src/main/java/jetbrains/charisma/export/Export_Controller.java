/*
 * Serves the export actions: a factory picks one of three action controllers by name, and each
 * controller checks the current user, reads its request parameters and returns a ResponseAction.
 * Issues matching a query in a folder, and all users, are exported through CSVExport under a
 * localized title. Reports are exported by the settings registered for their type. Issues and
 * reports ask anonymous or guest users for basic authentication, while the users export asks
 * anyone lacking READ_USER, with the application name as realm in all three.
 */
package jetbrains.charisma.export;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.report.ReportRenderingSettings;
import jetbrains.charisma.smartui.report.ReportsSettigns;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.SimpleActionController;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.CentralManager;
import webr.framework.runtime.response.ResponseAction;

public class Export_Controller extends ActionFactory {
  public Export_Controller() {
    super("export");
  }

  /**
   * Names are matched ignoring case, so "EXPORTUSERS" also selects the users export; any other
   * name yields null. A fresh controller bound to windowId is built on every call.
   */
  public ActionController createAction(String actionName, String windowId) {
    if ("exportCsvQuery".equalsIgnoreCase(actionName)) {
      return new ExportCsvQueryAction(windowId, this);
    }
    if ("exportUsers".equalsIgnoreCase(actionName)) {
      return new ExportUsersAction(windowId, this);
    }
    if ("exportReport".equalsIgnoreCase(actionName)) {
      return new ExportReportAction(windowId, this);
    }
    return null;
  }

  public static class ExportCsvQueryAction extends SimpleActionController {

    public ExportCsvQueryAction(String windowId, ActionFactory actionFactory) {
      super("exportCsvQuery", windowId, actionFactory);
    }

    /**
     * These keys are the ones processSimpleAction reads back through getActionParameters().
     */
    protected String[] getActionParameterNames() {
      return new String[]{"folderId", "query"};
    }

    public boolean requiresBasicAuth() {
      // anonymous and guest users must authenticate
      return EntityOperations.equals(CurrentUserResidence.getResident(), null) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident());
    }

    protected String getBasicAuthRealm() {
      // The realm shown in the authentication prompt is the application name held by the
      // centralManager bean.
      return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }

    protected ResponseAction processSimpleAction() {
      // Both parameters pass through the typeConvertManager as String-to-String conversions before
      // the folder lookup and the query parse use them.
      Entity currentFolder = IssueFolderImpl.findById(
          (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
              .fromString((String) getActionParameters().get("folderId"), String.class.getName()));
      String queryString = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))
          .fromString((String) getActionParameters().get("query"), String.class.getName());
      // The filter is built for the current resident, the same user the basic-auth check examined.
      FilterData inlineFilter = FilterData.create(queryString, currentFolder, CurrentUserResidence.getResident(), -1);

      Iterable<Entity> result = inlineFilter.getIssues(true, true);
      try {
        inlineFilter.getFilter().getInputQuery();
        // The export title is localized from the key "Export_Controller.issues".
        return CSVExport.export(result, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Export_Controller.issues", new Object[0]));
      } catch (Exception e) {
        // Any exception from the export, checked or not, is wrapped in a RuntimeException, so
        // callers see a single unchecked type.
        throw new RuntimeException(e);
      }
    }
  }

  public static class ExportUsersAction extends SimpleActionController {

    public ExportUsersAction(String windowId, ActionFactory actionFactory) {
      super("exportUsers", windowId, actionFactory);
    }

    public boolean requiresBasicAuth() {
      // Unlike the other two actions, a signed-in guest passes here if it holds READ_USER;
      // anonymous users and any user without that permission must authenticate.
      return EntityOperations.equals(CurrentUserResidence.getResident(), null) || !((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USER, CurrentUserResidence.getResident());
    }

    protected String getBasicAuthRealm() {
      return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }

    protected ResponseAction processSimpleAction() {
      // Every user is exported with no filter, so READ_USER is the only gate on what appears.
      Iterable<Entity> result = UserImpl.all();
      try {
        return CSVExport.exportUsers(result, ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Export_Controller.users", new Object[0]));
      } catch (Exception e) {
        // As for the issues export, failures surface as an unchecked RuntimeException.
        throw new RuntimeException(e);
      }
    }
  }

  public static class ExportReportAction extends SimpleActionController {

    public ExportReportAction(String windowId, ActionFactory actionFactory) {
      super("exportReport", windowId, actionFactory);
    }

    protected String[] getActionParameterNames() {
      // "type" picks the report settings and "name" picks the report within them.
      return new String[]{"type", "name"};
    }

    public boolean requiresBasicAuth() {
      // anonymous and guest users must authenticate, as for the issues export
      return EntityOperations.equals(CurrentUserResidence.getResident(), null) || ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident());
    }

    protected String getBasicAuthRealm() {
      return ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName();
    }

    /**
     * The report of the given type and name, as the report toolbar's link names it, exported by
     * its type's settings.
     */
    protected ResponseAction processSimpleAction() {
      // The type string selects the rendering settings from the reportSettingsList bean.
      ReportRenderingSettings settings = ((ReportsSettigns) ServiceLocator.getBean("reportSettingsList")).getByType((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("type"), String.class.getName()));
      // The name is resolved by those same settings, which then perform the export of the report
      // they found.
      return settings.export(settings.find((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("name"), String.class.getName())));
    }
  }
}
