/*
 * Serves a stored workflow as a downloadable zip archive. Inside a transaction, the action reads
 * the "fileName" parameter, strips a trailing ".zip", looks the workflow up by that name, checks
 * read access and packs it into a temporary file. An empty name or an unknown workflow gives a
 * not-found response, and denied access gives a forbidden one. The returned response action later
 * streams the temp file to the client as an attachment and then deletes it, so the file outlives
 * the transaction that created it.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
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
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.runtime.response.ResponseAction;

public class WorkflowDistributive_DispatchAction extends ActionFactory {

  public WorkflowDistributive_DispatchAction() {
    super("WorkflowDistributive");
  }

  public ActionController createAction(String idParameter, final String windowId) {
    ActionController actionController = new Action(windowId, this, idParameter);

    return actionController;
  }

  private static class Action extends ActionController {

    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      // The raw id value becomes the "fileName" parameter that doEnterAction reads.
      setIdParameter(new IdParameter("fileName", idParameter));
    }

    /**
     * Only null and "" count as empty; a name made of spaces goes on to the workflow lookup.
     */
    public static boolean isEmpty(String text) {
      return text == null || text.length() == 0;
    }

    protected String[] getActionParameterNames() {
      return new String[]{"fileName"};
    }

    protected ResponseAction doEnterAction() {
      // The whole lookup, access check and packing run inside one transaction, and the result is
      // cast back to ResponseAction.
      return (ResponseAction) _Txn.eval(new _FunctionTypes._return_P0_E0<ResponseAction>() {

        public ResponseAction invoke() {
          final String workflowPackageName = (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) getActionParameters().get("fileName"), String.class.getName());
          // The name is kept in a holder because it is reassigned below and also read by the
          // anonymous response class, which can capture only final locals.
          final Wrappers._T<String> workflowName = new Wrappers._T<String>(workflowPackageName);

          if (Action.isEmpty(workflowPackageName)) {
            return ResponseFactory.getInstance().getNotFoundResponse(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowDistributive_DispatchAction.Workflow_package_file_name_is_empty", new Object[0]));
          }

          String ext = ".zip";
          // The check ignores case and strips one suffix: "Flow.ZIP" becomes "Flow", "a.zip.zip"
          // becomes "a.zip", and "Flow" is left unchanged.
          if (workflowName.value.toLowerCase().endsWith(ext.toLowerCase())) {
            workflowName.value = StringUtils.substring(workflowName.value, 0, workflowName.value.length() - ext.length());
          }

          final Entity workflowEntity = WorkflowImpl.find(workflowName.value);
          // A null entity means no workflow has the stripped name.
          if (EntityOperations.equals(workflowEntity, null)) {
            return ResponseFactory.getInstance().getNotFoundResponse(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowDistributive_DispatchAction.Workflow_is_not_found_{0}", new Object[]{workflowName.value}));
          }

          // The persistent class instance provides the access check and the zip packing for this
          // entity.
          final WorkflowImpl workflow = (WorkflowImpl) DnqUtils.getPersistentClassInstance(workflowEntity, "Workflow");

          if (!(workflow.isAccessible(Operation.READ, workflowEntity))) {
            return ResponseFactory.getInstance().getForbiddenResponse(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("WorkflowDistributive_DispatchAction.Workflow_access_denied", new Object[0]));
          }

          // A holder lets the catch block and the later response action share the temp file
          // reference.
          final Wrappers._T<File> file = new Wrappers._T<File>();
          try {
            file.value = File.createTempFile("workflow", ".zip");
            workflow.zip(file.value, workflowEntity);
          } catch (Throwable e) {
            // drop the temp file only when packing failed
            if (file.value != null && !file.value.delete()) {
              // If the immediate delete fails, deletion is deferred to JVM exit.
              file.value.deleteOnExit();
            }
            // Runtime exceptions are rethrown as they are; anything else, such as an IOException
            // from createTempFile, is wrapped so it can leave invoke.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
          }

          // doAction runs after invoke has returned, so the temp file must still exist here and is
          // deleted only after it has been streamed.
          ResponseAction result = new ResponseAction() {
            public void doAction(HttpServletResponse response) throws IOException {
              // The download name is the stripped name plus ".zip", so a request for "Flow.ZIP" is
              // saved as "Flow.zip".
              response.setHeader("Content-Disposition", "attachment;filename=\"" + workflowName.value + ".zip" + "\"");
              // The file length is a long and is cast to int for the header.
              response.setContentLength((int) file.value.length());
              response.setContentType("application/zip");
              // Try-with-resources closes the file input stream; the response output stream is not
              // closed here.
              try (FileInputStream input = new FileInputStream(file.value)) {
                IOUtils.copy(input, response.getOutputStream());
              }

              // The file is removed after copying, with the same fallback to deletion at JVM exit.
              if (file.value != null && !file.value.delete()) {
                file.value.deleteOnExit();
              }
            }
          };

          return result;
        }
      });
    }

  }

}
