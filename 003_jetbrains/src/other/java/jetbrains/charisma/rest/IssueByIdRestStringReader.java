/*
 * Converts a request string into an issue entity for parameters named "issueById". It first tries
 * IssueImpl.fromId, and when that yields nothing it falls back to the general typeConvertManager,
 * casting the result to Issue. If neither finds an issue it throws NotFoundException. The lookup
 * runs inside a transient session that is finished only by a call that opened it.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import com.sun.jersey.api.NotFoundException;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueByIdRestStringReader extends TransformerStringReader {
  public IssueByIdRestStringReader() {
    // Registers the reader under the name "issueById".
    super("issueById");
  }

  public Entity fromString(final String source) {
    final boolean $isNew = DnqUtils.getCurrentTransientSession() == null;
    final TransientStoreSession $session = DnqUtils.beginTransientSession("fromString_0");
    try {
      // First attempt: parse the source as an issue id.
      Entity result = IssueImpl.fromId(source);
      if (EntityOperations.equals(result, null)) {
        // Fallback: the converter bean builds an Entity from the string, and DnqUtils.cast narrows
        // it to the Issue type.
        result = DnqUtils.cast(((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(source, Entity.class.getName()), "Issue");
      }
      if (EntityOperations.equals(result, null)) {
        // A NotFoundException carrying a wrapped error text that includes the source string.
        throw new NotFoundException(jetbrains.mps.webr.rpc.rest.runtime.RestUtil.wrapWithError("No such issue " + source + "."));
      }
      return result;
    } catch (final Throwable $t) {
      // Aborts only a session opened here; otherwise the outer session handles the failure.
      if ($isNew) {
        TransientStoreUtil.abort($t, $session);
      }
      if ($t instanceof RuntimeException) {
        throw ((RuntimeException) $t);
      }
      throw new RuntimeException($t);
    } finally {
      if ($isNew) {
        // Commits only when this call opened the session, so the returned entity was fetched
        // within the session's scope.
        TransientStoreUtil.commit($session);
      }
    }
  }
}
