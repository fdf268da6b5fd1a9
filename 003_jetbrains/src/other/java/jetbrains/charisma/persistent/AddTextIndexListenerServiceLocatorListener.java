/*
 * Connects text indexing to the entity store once the service locator has finished starting.
 * onAfterInit first initializes the text index manager. It then adds to the transient store a
 * change listener built from the index metadata and that same manager, so later store changes
 * reach the index.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.TransientEntityStore;
import com.jetbrains.teamsys.textindex.TextIndexEntityStoreChangesListener;
import com.jetbrains.teamsys.textindex.TextIndexManager;
import com.jetbrains.teamsys.textindex.TextIndexMetaData;

import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;

public class AddTextIndexListenerServiceLocatorListener extends ServiceLocatorAdapter {
  public void onAfterInit() {
    ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).init();
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(new TextIndexEntityStoreChangesListener(((TextIndexMetaData) ServiceLocator.getBean("textIndexMetaData")), (TextIndexManager) ServiceLocator.getBean("textIndexManager")));
  }
}
