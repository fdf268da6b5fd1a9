/*
 * Serves custom client-side translation JSON over REST at
 * /translations/{lang}/{part}/{buildNumber}. Files come from the folder named by the system
 * property jetbrains.mps.webr.i18n.custom-translations, under a subfolder named after the matching
 * custom locale. A missing locale, folder or file is answered with RESTNotFoundException.
 */
package jetbrains.youtrack.localization.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.LocaleEntry;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.runtime.templateComponent.LogicException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.io.IOUtils;

@Path(value = "/translations")
@Produces(value = {"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
public class TranslationsResource implements Resource {
  public TranslationsResource() {
  }

  // The buildNumber segment is accepted but never read, so any value serves the same file.
  @GET
  @Path(value = "/{lang}/{part}/{buildNumber}")
  @Produces(value = {"application/json;charset=UTF-8"})
  public StreamingOutput get_LangPartBuildNumber(@PathParam(value = "lang") final String lang, @PathParam(value = "part") String partString, @PathParam(value = "buildNumber") String ignore) {

    // Uppercased to find the constant, so "reports" becomes REPORTS; valueOf throws
    // IllegalArgumentException for a part that names no constant.
    final ClientSideTranslationPart translations = ClientSideTranslationPart.valueOf(partString.toUpperCase());

    if (System.getProperty("jetbrains.mps.webr.i18n.custom-translations") == null) {
      // Raised before any file lookup when no custom translations folder is configured.
      throw new LogicException("Custom translations are not enabled for your tracker");
    }
    File folder = new File(System.getProperty("jetbrains.mps.webr.i18n.custom-translations"));
    // The language is compared ignoring case, and only the first matching custom locale is used.
    LocaleEntry targetLocale = Sequence.fromIterable(((Localizer) ServiceLocator.getBean("localizer")).getCustomLocales()).findFirst(new IWhereFilter<LocaleEntry>() {
      public boolean accept(LocaleEntry it) {
        return it.getLocale().getLanguage().equalsIgnoreCase(lang);
      }
    });

    if (translations != null && targetLocale != null && folder.exists()) {

      // For example, lang de with a custom locale de_DE and part reports resolves to
      // <folder>/de_DE/youtrack-reports.json.
      final File targetJSON = new File(new File(folder, targetLocale.getLocale().toString()), translations.getFileName());

      if (!targetJSON.exists()) {
        throw new RESTNotFoundException("Cannot find translation for " + lang + " language.");
      }
      return new StreamingOutput() {
        // The file is opened only when the response body is written. Any failure then, including
        // I/O errors while copying, is reported as not found.
        public void write(OutputStream out) throws IOException, WebApplicationException {
          try {
            FileInputStream inputStream = new FileInputStream(targetJSON);
            IOUtils.copy(inputStream, out);
            inputStream.close();
            out.flush();
          } catch (Throwable e) {
            throw new RESTNotFoundException("Cannot find translation for " + lang + " language.");
          }
        }

      };
    } else {
      throw new RESTNotFoundException("Cannot find translation for " + lang + " language.");
    }

  }

}
