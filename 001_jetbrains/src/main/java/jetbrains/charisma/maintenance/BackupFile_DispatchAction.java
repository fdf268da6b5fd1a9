/*
 * Serves one backup file for download through the dispatch action named BackupFile, which the
 * backup file list links to with a fileName parameter. Each request gets a fresh Action bound to
 * its window and file name. doEnterAction runs its checks inside _Txn.eval and returns either an
 * error response or a ResponseAction that streams the file. The checks run in a fixed order (empty
 * name, slashes, admin permission, regular file, readability), and the first one that fails
 * decides the response.
 */
package jetbrains.charisma.maintenance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.IOUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;

public class BackupFile_DispatchAction extends ActionFactory {
  public BackupFile_DispatchAction() {
    super("BackupFile");
  }
  /**
   * Creates a new Action for each request and passes the raw fileName id parameter through.
   */
  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }
  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      setIdParameter(new IdParameter("fileName", idParameter));
    }
    /**
     * Declares fileName as the only parameter this action reads, matching the IdParameter set in
     * the constructor.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"fileName"};
    }
    protected ResponseAction doEnterAction() {
      return _Txn.eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {
        public ResponseAction invoke() {
          // Each check re-converts the raw fileName parameter to a String through
          // typeConvertManager. A null or empty result returns a not-found response before any
          // path is built.
          if (isEmpty((String) ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").fromString((String) BackupFile_DispatchAction.Action.this.getActionParameters().get("fileName"), String.class.getName()))) {
            return ResponseFactory.getInstance().getNotFoundResponse(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("BackupFile_DispatchAction.Backup_file_name_is_empty"));
          }
          // Any forward slash or backslash in the name gets a forbidden response, so the name
          // joined to the backup directory below contains no directory separators.
          if (((String) ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").fromString((String) BackupFile_DispatchAction.Action.this.getActionParameters().get("fileName"), String.class.getName())).indexOf('/') >= 0 || ((String) ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").fromString((String) BackupFile_DispatchAction.Action.this.getActionParameters().get("fileName"), String.class.getName())).indexOf('\\') >= 0) {
            return ResponseFactory.getInstance().getForbiddenResponse(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("BackupFile_DispatchAction.Slashes_and_backslashes_are_not_allowed_in_fileName"));
          }
          // The backup directory is read from the databaseBackupConfig entity, and the requested
          // file is resolved relative to it.
          File backupDir = ((DatabaseBackupConfigImpl)DnqUtils.getPersistentClassInstance(ServiceLocator.<Entity>getBean("databaseBackupConfig"), "DatabaseBackupConfig")).getBackupDirectory(ServiceLocator.<Entity>getBean("databaseBackupConfig"));
          final File file = new File(backupDir, (String) ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").fromString((String) BackupFile_DispatchAction.Action.this.getActionParameters().get("fileName"), String.class.getName()));
          ResponseAction resAction;
          // The permission check comes after the name checks, so a request without ADMIN_APP still
          // gets the empty-name or slash errors above before it reaches this message.
          if (!((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.ADMIN_APP, CurrentUserResidence.getResident())) {
            resAction = ResponseFactory.getInstance().getForbiddenResponse(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("BackupFile_DispatchAction.You_have_no_access_to_backups"));
          } else if (!file.isFile()) {
            resAction = ResponseFactory.getInstance().getNotFoundResponse(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("BackupFile_DispatchAction.There_is_no_backup_named_{0}", (String) ServiceLocator.<TypeConvertManager>getBean("typeConvertManager").fromString((String) BackupFile_DispatchAction.Action.this.getActionParameters().get("fileName"), String.class.getName())));
          } else if (!file.canRead()) {
            resAction = ResponseFactory.getInstance().getForbiddenResponse(ServiceLocator.<Localizer>getBean("localizer").localizedMsg("BackupFile_DispatchAction.Application_can_t_read_backup_file"));
          } else {
            // The file is read only when the framework calls doAction, after this transaction body
            // has already returned the ResponseAction.
            resAction = new ResponseAction() {
              public void doAction(HttpServletResponse response) throws IOException {
                // Content-Length is taken from file.length() at send time. The content type is set
                // only when the servlet context knows a non-empty MIME type for the path.
                response.setHeader("Content-Length", Long.toString(file.length()));
                ServletContext servletContext = BaseApplication.getServlet().getServletContext();
                String mimetype = servletContext.getMimeType(file.getAbsolutePath());
                if (mimetype != null && mimetype.length() > 0) {
                  response.setContentType(mimetype);
                }
                // try-with-resources closes the input stream even if copying fails. copyLarge
                // counts bytes as a long, so files over 2 GB are copied whole.
                try (FileInputStream input = new FileInputStream(file)) {
                  IOUtils.copyLarge(input, response.getOutputStream());
                }
              }
            };
          }
          return resAction;
        }
      });
    }
    /**
     * Only null and the zero-length string count as empty. A name made of spaces passes and is
     * left to the later checks.
     */
    public static boolean isEmpty(String str) {
      return str == null || str.length() == 0;
    }
  }
}
