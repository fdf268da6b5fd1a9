package jetbrains.youtrack.localization.translators;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.UserActionJobContainer;
import jetbrains.charisma.standalone.Browser;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.localization.main.LocalizationController;
import jetbrains.youtrack.localization.main.SystemPropertyLocaleConfigurator;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Changing the program's language runs every translator the controller is given (root,
 * guest and the groups as setup left them included), renames what they translate and makes the
 * language the program's: its pages show the translated names and the client parts of the
 * language are served.
 */
public class TranslatorsTest {
  @BeforeClass
  public static void start() throws Exception {
    File translations = Files.createTempDirectory("translations").toFile();
    File messages = new File(translations, "de_DE/messages.properties");
    messages.getParentFile().mkdirs();
    Files.write(new File(translations, "supportedLocales.xml").toPath(), "<locales><localeEntry><locale>de_DE</locale><name>Deutsch</name></localeEntry></locales>".getBytes("UTF-8"));
    Files.write(messages.toPath(), "youtrack.group.all_users_name=Alle Benutzer\n".getBytes("UTF-8"));
    Files.write(new File(translations, "de_DE/youtrack-admin.json").toPath(), "{\"Users\":\"Benutzer\"}".getBytes("UTF-8"));
    System.setProperty("jetbrains.mps.webr.i18n.custom-translations", translations.getAbsolutePath());
    ProgramServer.startWithBeans();
  }

  @Test
  public void languageChangeRunsTheTranslators() throws Exception {
    // The issue fields the program supplies, as its start makes them.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (String field : new String[]{"issueAffectedVersions", "issueAssignee", "issueFixBuild", "issueFixVersions", "issuePriority", "issueState", "issueSubsystem", "issueType"}) {
          ((BaseSuppliedField) ServiceLocator.getBean(field)).getPrototype();
        }
      }
    });
    LocalizationController controller = (LocalizationController) ServiceLocator.getBean("localizationController");
    Localizer localizer = (Localizer) ServiceLocator.getBean("localizer");
    controller.changeLocale(localizer.byLocaleId("de_DE").getLocale());
    for (int i = 0; i < 300 && controller.isTranslationInProgress(); i++) {
      Thread.sleep(100);
    }
    Assert.assertNull(controller.getTranslationErrorMessage());
    final Object[] stored = new Object[2];
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        stored[0] = ApplicationMetaDataImpl.getLocale();
        stored[1] = PrimitiveAssociationSemantics.get(UserGroupImpl.getAllUsersGroup(), "name", String.class, null);
      }
    });
    Assert.assertEquals(new Locale("de", "DE"), stored[0]);
    Assert.assertEquals("Alle Benutzer", stored[1]);
    Assert.assertEquals(new Locale("de", "DE"), localizer.getLocale());

    // Over HTTP: the pages show the group's new name, the client part is served
    Browser root = Browser.signIn("root", "root");
    Assert.assertTrue(root.open("/groups").contains("Alle Benutzer"));
    HttpURLConnection admin = root.get("/rest/translations/de/admin/1");
    Assert.assertEquals(200, admin.getResponseCode());
    Assert.assertEquals("{\"Users\":\"Benutzer\"}", new String(IOUtils.toByteArray(admin.getInputStream()), "UTF-8"));
    Assert.assertEquals(404, root.get("/rest/translations/fr/admin/1").getResponseCode());
  }

  /**
   * The language given to the start translates from the language stored before, also when the
   * translation job runs after the start's transaction.
   */
  @Test
  public void startPropertyTranslatesFromTheStoredLanguage() throws Exception {
    LocalizationController controller = (LocalizationController) ServiceLocator.getBean("localizationController");
    Locale before = ApplicationMetaDataImpl.getLocale();
    final Locale[] from = new Locale[1];
    controller.getTranslators().add(new ITranslator() {
      public void toLocale(Locale fromLocale, Locale locale) {
        from[0] = fromLocale;
      }
      public int getOrdinal() {
        return 300;
      }
    });
    final CountDownLatch held = new CountDownLatch(1);
    ((UserActionJobContainer) ServiceLocator.getBean("userActionJobContainer")).getOrCreateJob(new Runnable() {
      public void run() {
        try {
          held.await();
        } catch (InterruptedException e) {
        }
      }
    }, "held");
    System.setProperty("jetbrains.youtrack.locale", "de_DE");
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        new SystemPropertyLocaleConfigurator().start();
      }
    });
    held.countDown();
    for (int i = 0; i < 300 && controller.isTranslationInProgress(); i++) {
      Thread.sleep(100);
    }
    Assert.assertEquals(before, from[0]);
  }
}
