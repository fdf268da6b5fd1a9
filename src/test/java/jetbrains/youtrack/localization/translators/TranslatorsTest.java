package jetbrains.youtrack.localization.translators;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import jetbrains.charisma.customfields.predefined.BaseSuppliedField;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.standalone.ProgramServer;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.localization.main.LocalizationController;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * A66: changing the program's language runs every translator the controller is given. Behind the
 * start-up licence check there is no root user (none can be made without a licence), so the job
 * runs the translators up to the one that renames root and stops there, leaving the language as
 * it was.
 */
public class TranslatorsTest {
  @BeforeClass
  public static void start() throws Exception {
    File translations = Files.createTempDirectory("translations").toFile();
    File messages = new File(translations, "de_DE/messages.properties");
    messages.getParentFile().mkdirs();
    Files.write(new File(translations, "supportedLocales.xml").toPath(), "<locales><localeEntry><locale>de_DE</locale><name>Deutsch</name></localeEntry></locales>".getBytes("UTF-8"));
    Files.write(messages.toPath(), "youtrack.group.all_users_name=Alle Benutzer\n".getBytes("UTF-8"));
    System.setProperty("jetbrains.mps.webr.i18n.custom-translations", translations.getAbsolutePath());
    ProgramServer.startWithBeans();
  }

  @Test
  public void languageChangeRunsTheTranslatorsUpToTheRootUser() throws Exception {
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
    Assert.assertEquals("root is not created", controller.getTranslationErrorMessage());
    final Locale[] stored = new Locale[1];
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        stored[0] = ApplicationMetaDataImpl.getLocale();
      }
    });
    Assert.assertEquals(Locale.US, stored[0]);
    Assert.assertEquals(Locale.US, localizer.getLocale());
  }
}
