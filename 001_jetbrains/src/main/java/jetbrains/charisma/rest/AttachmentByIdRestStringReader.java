/*
 * Converts a request string to an IssueAttachment entity inside a transaction run by _Txn.eval.
 * The string goes through the typeConvertManager bean as an Entity conversion. The result is then
 * checked for the IssueAttachment type and cast. Any other result, including one of a different
 * entity type, ends in RESTNotFoundException.
 */
package jetbrains.charisma.rest;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Turns an entity id from the request into an issue attachment; registered under the name "attachmentById".
 */
public class AttachmentByIdRestStringReader extends TransformerStringReader<Entity> {

  public AttachmentByIdRestStringReader() {
    super("attachmentById");
  }

  @Override
  public Entity fromString(final String source) {
    // An id that names no IssueAttachment (unknown, or another entity type) is not found.
    return (Entity) _Txn.eval(new _FunctionTypes._return_P0_E0<Entity>() {
      @Override
      public Entity invoke() {
        Object result = ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(source, Entity.class.getName());
        // The type check is what keeps a valid id of another entity type from being returned as an
        // attachment.
        if (DnqUtils._instanceOf(result, "IssueAttachment")) {
          return DnqUtils.cast(result, "IssueAttachment");
        }
        throw new RESTNotFoundException("Attachment not found.");
      }
    });
  }
}
