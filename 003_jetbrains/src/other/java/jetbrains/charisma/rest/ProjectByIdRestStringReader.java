/*
 * Resolves a project id into a project entity for parameters marked @Transformer("projectById"),
 * such as the one in ProjectResource.get_BynameProject. The lookup is the same as in
 * ProjectByIdForIssuesRestStringReader; only the registered name differs.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import com.sun.jersey.api.NotFoundException;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectByIdRestStringReader extends TransformerStringReader {

  public ProjectByIdRestStringReader() {
    // The name that ties this reader to the @Transformer("projectById") parameters.
    super("projectById");
  }

  public Entity fromString(final String param) {
    // A session is opened and committed here only when the thread has none; otherwise the lookup
    // runs in the caller's session.
    boolean __dnq_started_session = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("fromString_0");
    try {
      Entity p = ProjectImpl.findProject(param);
      // A null result becomes a NotFoundException, so resource methods always receive an existing
      // project.
      if (EntityOperations.equals(p, null)) {
        throw new NotFoundException(jetbrains.mps.webr.rpc.rest.runtime.RestUtil.wrapWithError("No such project [" + param + "]."));
      }
      return p;
    } catch (Throwable t) {
      if (__dnq_started_session) {
        TransientStoreUtil.abort(t, session);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      throw new RuntimeException(t);
    } finally {
      if (__dnq_started_session) {
        TransientStoreUtil.commit(session);
      }
    }
  }
}
