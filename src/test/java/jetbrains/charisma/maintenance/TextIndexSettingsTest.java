/*
 * Checks that the text index page component's apply carries the stemming flags from the settings
 * entity into the text index manager bean. The local apply helper writes the flags onto the
 * textIndexSettings entity and calls the page's apply in the same transaction. The test then reads
 * the manager's getters. The Russian flag is read before any change and must come through
 * untouched. A final transaction checks the stored entity and its index files path.
 */
package jetbrains.charisma.maintenance;

import java.io.File;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The text index settings page's Apply (stemming choices stored in the singleton settings
 * entity, pushed into the text index manager, index rebuilt), as the page runs it.
 */
public class TextIndexSettingsTest {
  @BeforeClass
  public static void start() throws Exception {
    ProgramServer.startWithBeans();
  }

  /**
   * Looks the bean up again on every call, so each assertion reads the manager's current state.
   */
  private static TextIndexManager manager() {
    return (TextIndexManager) ServiceLocator.getBean("textIndexManager");
  }

  /**
   * Both flags are written before the page's apply runs, so apply reads the new values from the
   * entity. The parameters are final because the anonymous class captures them.
   */
  private static void apply(final boolean finnish, final boolean german) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity tis = (Entity) ServiceLocator.getBean("textIndexSettings");
        PrimitiveAssociationSemantics.set(tis, "stemFinnish", finnish, Boolean.class);
        PrimitiveAssociationSemantics.set(tis, "stemGerman", german, Boolean.class);
        new TextIndex_RootHtmlTemplateComponent().apply();
      }
    });
  }

  @Test
  public void appliedStemmingReachesTheIndexManager() {
    // The Russian flag is captured before any change, since the test sets only the Finnish and
    // German flags.
    final boolean russian = manager().getUseRussianStemmer();
    apply(true, true);
    Assert.assertTrue(manager().getUseFinnishStemmer());
    Assert.assertTrue(manager().getUseGermanStemmer());
    Assert.assertEquals(russian, manager().getUseRussianStemmer());
    // Turning Finnish off checks that the manager also follows a change back to false, not only to
    // true.
    apply(false, true);
    Assert.assertFalse(manager().getUseFinnishStemmer());
    Assert.assertTrue(manager().getUseGermanStemmer());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        // one settings entity, holding what was applied, whose index lives under the database
        Assert.assertEquals(1, QueryOperations.getSize(QueryOperations.queryGetAll("TextIndexSettings")));
        Entity tis = (Entity) ServiceLocator.getBean("textIndexSettings");
        Assert.assertEquals(Boolean.TRUE, PrimitiveAssociationSemantics.get(tis, "stemGerman", Boolean.class, null));
        // The entity's Russian flag must still equal the manager's value from before the test, so
        // apply neither set nor cleared it.
        Assert.assertEquals(Boolean.valueOf(russian), PrimitiveAssociationSemantics.get(tis, "stemRussian", Boolean.class, null));
        // The expected path is textindex under the resolved database.location, made absolute, and
        // it is compared with what the settings class reports for this entity.
        Assert.assertEquals(new File(ServiceLocator.getResolver().parseStringValue("database.location"), "textindex").getAbsolutePath(),
            ((TextIndexSettingsImpl) DnqUtils.getPersistentClassInstance(tis, "TextIndexSettings")).getTextIndexFilesPath(tis));
      }
    });
  }
}
