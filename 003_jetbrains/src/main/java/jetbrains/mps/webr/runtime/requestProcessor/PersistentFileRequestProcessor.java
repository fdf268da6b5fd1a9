/*
 * Serves stored PersistentFile entities for URIs whose first element is "_persistent", optionally
 * as a resized thumbnail. processRequest picks the transient session to run in: it resumes the one
 * named by the session_id event parameter, or otherwise begins one. getFileResponse then reads the
 * file, w, h and c parameters and builds a send-file response. A missing file produces a not-found
 * response and leaves an exception in the session field POSTPONED_EXCEPTION.
 */
package jetbrains.mps.webr.runtime.requestProcessor;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.DatabaseStateIsReadonlyException;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.InputStream;
import java.util.Map;

import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.teamsys.dnq.runtime.files.FileMeta;
import jetbrains.teamsys.dnq.runtime.files.PersistentFileImpl;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public class PersistentFileRequestProcessor implements RequestProcessor {

  protected static Log log = LogFactory.getLog(PersistentFileRequestProcessor.class);
  private Map<RequestProcessor, String> dependentRequestProcessors;

  public boolean isApplicable(RequestUri requestUri) {
    String actualController=requestUri.getElement(0);
    String expectedController="_persistent";
    // Case-insensitive match; a null first element gives false because the reference check fails
    // and the null guard stops equalsIgnoreCase.
    return actualController == expectedController || actualController != null && actualController.equalsIgnoreCase(expectedController);
  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    dependentRequestProcessors = precedingRequestProcessors;
  }


  public ResponseAction processRequest(RequestUri requestUri) {
    Long sessionId;
    try {
      // A session_id that cannot be read as a Long is logged and handled like an absent one.
      sessionId = ControllerOperations.getEventParameter("session_id", Long.class);
    } catch (Exception ex) {
      if (log.isErrorEnabled()) {
        log.error("Exception while fetching persistent file session", ex);
      }
      sessionId = null;
    }
    if (sessionId == null) {
      // True when no transient session was current beforehand; only then does this method abort or
      // commit the session it begins.
      boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession session = DnqUtils.beginTransientSession("processRequest_0");
      try {
        return getFileResponse();
      } catch (Throwable e) {
        if (ownsSession) TransientStoreUtil.abort(e, session);
        // Unchecked exceptions propagate unchanged; checked ones are wrapped in RuntimeException.
        if (e instanceof RuntimeException) throw (RuntimeException) e;
        else throw new RuntimeException(e);
      } finally {
        if (ownsSession) TransientStoreUtil.commit(session);
      }
    } else {
      // A resumed session is never committed here: errors abort it,
      // DatabaseStateIsReadonlyException passes through without an abort, and finally suspends it
      // in every case.
      TransientStoreSession session = DnqUtils.resumeTransientSession(sessionId);
      try {
        return getFileResponse();
      } catch(DatabaseStateIsReadonlyException e){
        throw e;
      } catch (Throwable e) {
        TransientStoreUtil.abort(e, session);
        throw new RuntimeException(e);
      } finally {
        TransientStoreUtil.suspend(session);
      }
    }
  }

  private ResponseAction getFileResponse() {

    // The file parameter is cast to the PersistentFile type before use.
    Entity persistentFile = DnqUtils.cast(ControllerOperations.getEventParameter("file", Entity.class), "PersistentFile");
    ResponseAction responseAction;
    if (!EntityOperations.equals(persistentFile, null)) {
      Integer width = ControllerOperations.getEventParameter("w", Integer.class);
      Integer height = ControllerOperations.getEventParameter("h", Integer.class);
      Boolean cropped = ControllerOperations.getEventParameter("c", Boolean.class);
      
      FileMeta fileMeta = new FileMeta(persistentFile);
      InputStream in;
      if (width == null && height == null) { // no [w]idth and no [h]eight specified
        in = PrimitiveAssociationSemantics.getBlob(persistentFile, "content");
      } else {
        // A missing side becomes Integer.MAX_VALUE; w=100 alone becomes getThumbnail(100,
        // MAX_VALUE, true, ...).
        width = width != null ? width : Integer.MAX_VALUE; // disable resize by [w]idth if only [h]eight specified
        height = height != null ? height : Integer.MAX_VALUE; // disable resize by [h]eight if only [w]idth specified
        cropped = cropped != null ? cropped : true; // true if [c]ropped flag not specified

        in = ((PersistentFileImpl) DnqUtils.getPersistentClassInstance(persistentFile, "PersistentFile")).getThumbnail(width, height, cropped, fileMeta, persistentFile);
      }

      // Both branches feed one send-file response built from the file's stored meta data.
      responseAction = ResponseFactory.getInstance().getSendFileResponse(fileMeta.getMimeType(), fileMeta.getName(), in, true, fileMeta.getSize());

    } else {
      // The message quotes the raw "file" parameter read from the current request.
      String res = "Persistent file wasn't found [" + BaseApplication.getRequest().getParameter("file") + "]";
      BaseApplication.setSessionField("POSTPONED_EXCEPTION", new RuntimeException(res));
      responseAction =  ResponseFactory.getInstance().getNotFoundResponse(res);
    }
    return responseAction;
  }
}
