// Stand-in for the entity store library: the Lucene directory of a text index, kept in the environment's location.
package jetbrains.exodus.lucene;

import java.io.File;
import java.io.IOException;
import jetbrains.exodus.database.persistence.ContextualEnvironment;
import jetbrains.exodus.database.persistence.StoreConfiguration;
import org.apache.lucene.store.LockFactory;
import org.apache.lucene.store.SimpleFSDirectory;

public class ExodusDirectory extends SimpleFSDirectory {
  public ExodusDirectory(ContextualEnvironment environment, StoreConfiguration config, LockFactory lockFactory) throws IOException {
    // This stub keeps index files in a plain "lucene" disk folder, unlike the library, which
    // stores them inside the environment.
    super(new File(environment.getLocation(), "lucene"), lockFactory);
  }
}
