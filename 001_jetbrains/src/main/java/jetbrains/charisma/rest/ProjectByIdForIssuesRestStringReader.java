/*
 * Turns a project id from a request path into a project entity for the "projectByIdForIssues"
 * transformer, and does the lookup inside a transaction. Unlike ProjectByIdRestStringReader, an
 * unknown id fails the request with RESTNotFoundException instead of passing null to the resource
 * method.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class ProjectByIdForIssuesRestStringReader extends TransformerStringReader {
  public ProjectByIdForIssuesRestStringReader() {
    super("projectByIdForIssues");
  }

  public Entity fromString(final String source) {
    return _Txn.<Entity>eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        final Entity project = ProjectImpl.findProject(source);
        if (EntityOperations.equals(project, null)) {
          throw new RESTNotFoundException("Project not found.");
        }
        return project;
      }
    });
  }
}
