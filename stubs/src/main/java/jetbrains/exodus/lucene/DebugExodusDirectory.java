// Stand-in for the entity store library: the index directory, logging each file opened.
package jetbrains.exodus.lucene;

import java.io.IOException;
import jetbrains.exodus.database.persistence.ContextualEnvironment;
import jetbrains.exodus.database.persistence.StoreConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

public class DebugExodusDirectory extends ExodusDirectory {
  private static final Log log = LogFactory.getLog(DebugExodusDirectory.class);

  public DebugExodusDirectory(ContextualEnvironment environment, StoreConfiguration config, org.apache.lucene.store.LockFactory lockFactory) throws IOException {
    super(environment, config, lockFactory);
  }

  public IndexInput openInput(String name, int bufferSize) throws IOException {
    log.debug("openInput " + name);
    return super.openInput(name, bufferSize);
  }

  public IndexOutput createOutput(String name) throws IOException {
    log.debug("createOutput " + name);
    return super.createOutput(name);
  }
}
