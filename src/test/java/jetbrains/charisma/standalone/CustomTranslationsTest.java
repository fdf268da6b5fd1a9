package jetbrains.charisma.standalone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Client translations served from the custom translations folder the program is started with.
 */
public class CustomTranslationsTest {
  @BeforeClass
  public static void start() throws Exception {
    File folder = new File("target/custom-translations");
    new File(folder, "de_DE").mkdirs();
    write(new File(folder, "supportedLocales.xml"), "<locales><localeEntry><locale>de_DE</locale><name>Deutsch</name></localeEntry></locales>");
    write(new File(folder, "de_DE/youtrack-common.json"), "{\"Issues\":\"Tickets\"}");
    System.setProperty("jetbrains.mps.webr.i18n.custom-translations", folder.getAbsolutePath());
    ProgramServer.startBehindLicenceCheck();
  }

  @Test
  public void aCustomLanguagePartIsServed() throws Exception {
    HttpURLConnection common = ProgramServer.get("/rest/translations/de/common/1");
    Assert.assertEquals(200, common.getResponseCode());
    Assert.assertEquals("{\"Issues\":\"Tickets\"}", FirstRunTest.read(common.getInputStream()));
    Assert.assertEquals(404, ProgramServer.get("/rest/translations/de/agile/1").getResponseCode());
    Assert.assertEquals(404, ProgramServer.get("/rest/translations/fr/common/1").getResponseCode());
  }

  private static void write(File file, String text) throws Exception {
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(text.getBytes("UTF-8"));
    } finally {
      out.close();
    }
  }
}
