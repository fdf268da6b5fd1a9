/*
 * After service locator initialisation, builds a text index change listener from the
 * textIndexMetaData and textIndexManager beans and registers it with the transientEntityStore, so
 * that entity store changes reach the text index.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.textindex.TextIndexEntityStoreChangesListener;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;

public class AddTextIndexListenerServiceLocatorListener extends ServiceLocatorAdapter {

  @Override
  public void onAfterInit() {
    // After this method returns, the store is the only holder of the listener.
    final TextIndexEntityStoreChangesListener textIndexEntityStoreListener = new TextIndexEntityStoreChangesListener(
        ((TextIndexMetaData) ServiceLocator.getBean("textIndexMetaData")),
        ((TextIndexManager) ServiceLocator.getBean("textIndexManager")));
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).addListener(textIndexEntityStoreListener);
  }
}
