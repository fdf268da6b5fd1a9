/*
 * Serves one backup file for download through the "BackupFile" dispatch action, with a new Action
 * created per request whose id parameter is the file name. Inside a transient database session,
 * doEnterAction reads the configured backup location and checks that the current user has the
 * ADMIN_APP permission. It also checks that the named file exists, is readable and sits in that
 * directory, and returns a forbidden, not-found or streaming response. The file bytes are written
 * only when the returned ResponseAction runs.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.installation.SystemPropertyResolver;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.DatabaseBackupConfigImpl;
import jetbrains.charisma.persistent.PermissionImpl;
import jetbrains.charisma.persistent.UserImpl;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;

public class BackupFile_DispatchAction extends ActionFactory {
  public BackupFile_DispatchAction() {
    super("BackupFile");
  }

  @Override
  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, final ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      // The incoming id parameter is stored under "fileName", the only name
      // getActionParameterNames declares and the one doEnterAction reads back.
      this.setIdParameter(new IdParameter("fileName", idParameter));
    }

    @Override
    protected String[] getActionParameterNames() {
      return new String[]{"fileName"};
    }

    @Override
    protected ResponseAction doEnterAction() {
      boolean hasWrapped;
      TransientStoreSession session;
      // A session is begun in either case, but this method owns it only when none was current. In
      // that case it aborts the session on failure and commits it in finally; otherwise the outer
      // owner does both.
      hasWrapped = DnqUtils.getCurrentTransientSession() == null;
      session = DnqUtils.beginTransientSession("doEnterAction_0");
      try {
        {
          final File backupDir = new File(SystemPropertyResolver.resolve((String)PrimitiveAssociationSemantics.get(DatabaseBackupConfigImpl.getInstance(), "backupLocation", java.lang.String.class, null)));
          // The checks run in order: a user without ADMIN_APP gets forbidden, a non-file or a
          // parent other than backupDir gets not found, and an unreadable file gets forbidden.
          // File.equals compares path names, so "../x" or "sub/x" gives a parent other than
          // backupDir and is refused.
          final File file = new File(backupDir, (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)super.getActionParameters().get("fileName"), java.lang.String.class.getName()));
          // only plain files located directly in the backup directory may be served
          return ((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP, CurrentUserResidence.getResident()) ? (!(file.isFile()) || !backupDir.equals(file.getParentFile()) ? ResponseFactory.getInstance().getNotFoundResponse("There is no backup named [" + (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)super.getActionParameters().get("fileName"), java.lang.String.class.getName()) + "]") : (!(file.canRead()) ? ResponseFactory.getInstance().getForbiddenResponse("Application can't read backup file") : new ResponseAction() {
            @Override
            public void doAction(HttpServletResponse response) throws IOException {
              // Content-Length and the streamed bytes are both read from the file at the moment
              // the response runs, not when the checks ran.
              response.setHeader("Content-Length", String.valueOf(file.length()));
              ServletContext servletContext = BaseApplication.getServlet().getServletContext();
              String mimeType = servletContext.getMimeType(file.getAbsolutePath());
              // When the servlet context knows no MIME type for the path, the content type is left
              // unset.
              if (StringUtils.isNotEmpty(mimeType)) {
                response.setContentType(mimeType);
              }
              FileInputStream in = new FileInputStream(file);
              try {
                IOUtils.copy(in, response.getOutputStream());
              } finally {
                IOUtils.closeQuietly(in);
              }
            }
          })) : ResponseFactory.getInstance().getForbiddenResponse("You have no access to backups");
        }
      } catch (Throwable t) {
        if(hasWrapped) {
          TransientStoreUtil.abort(t, session);
        }
        if(t instanceof RuntimeException) {
          throw (RuntimeException) t;
        } else { throw new RuntimeException(t); }
      } finally {
        if(hasWrapped) {
          TransientStoreUtil.commit(session);
        }
      }
    }
  }
}
