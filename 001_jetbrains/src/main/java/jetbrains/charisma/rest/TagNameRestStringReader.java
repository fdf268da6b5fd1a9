/*
 * Resolves a "tagName" REST parameter to an issue-tag entity inside a _Txn.eval transaction. It
 * searches only the tags returned for the current resident, and it throws RESTNotFoundException
 * when no tag matches.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;

public class TagNameRestStringReader extends TransformerStringReader {
  public TagNameRestStringReader() {
    super("tagName");
  }

  public Entity fromString(final String source) {
    return _Txn.<Entity>eval(new _FunctionTypes._return_P0_E0<Entity>() {
      public Entity invoke() {
        // The name must match exactly, and only tags from IssueTagImpl.getTags for the current
        // resident are searched; if several tags share a name, the first one the query returns is
        // used.
        Entity tag = QueryOperations.getFirst(QueryOperations.query(IssueTagImpl.getTags(CurrentUserResidence.getResident()), "IssueTag", new PropertyEqual("name", source)));
        // When nothing matches, the caller gets RESTNotFoundException, not null, and the message
        // quotes the requested name.
        if (EntityOperations.equals(tag, null)) {
          throw new RESTNotFoundException("Tag [" + source + "] not found.");
        }
        return tag;
      }
    });
  }
}
