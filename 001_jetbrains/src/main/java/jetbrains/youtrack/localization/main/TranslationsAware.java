/*
 * Works out which client-side translation file to give the client for the application's locale.
 * init, which has to run before getL10nConfig, scans bundled JSON translations under
 * /static/translations/ and prepares REST URLs for custom locales. getL10nConfig then picks a URL
 * for the current locale's language and prefers the bundled file.
 */
package jetbrains.youtrack.localization.main;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.LocaleEntry;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.jetbrains.annotations.Nullable;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.url.UrlUtil;

public class TranslationsAware {
    /**
     * Maps a language code to the servlet-relative path of a bundled translation, stored without a
     * leading slash.
     */
    private Map<String, String> bundledUrls = new HashMap<String, String>();
    /**
     * Maps a language code to a supplier that builds the REST URL of a custom translation; the URL
     * is built again on each call to getL10nConfig.
     */
    private Map<String, _FunctionTypes._return_P0_E0<? extends String>> customTranslationUrls = new HashMap<String, _FunctionTypes._return_P0_E0<? extends String>>();

    public void init() {

        // The servlet API returns null when nothing lies under this path, which the null check
        // below handles.
        Set<String> translationFiles = BaseApplication.getServletContext().getResourcePaths("/static/translations/");

        Set<String> languages
                = SetSequence.fromSetWithValues(new HashSet<String>(),
                Sequence.fromIterable(((Localizer) ServiceLocator.getBean("localizer")).getSupportedLocales()).select(new ISelector<LocaleEntry, String>() {
                    public String select(LocaleEntry it) {
                        // Languages are lowercased so they compare with the lowercase codes
                        // captured from file names.
                        return it.getLocale().getLanguage().toLowerCase();
                    }
                }));

        // Captures the two-character language in names such as
        // /static/translations/app.locale_de.json, which gives de.
        Pattern p = Pattern.compile(".*\\.locale_(\\w\\w)\\.json");
        if (translationFiles != null) {
            for (String translationFile : translationFiles) {
                Matcher m = p.matcher(translationFile);
                if (m.find() && m.groupCount() == 1) {
                    String language = m.group(1);
                    // Files for languages the localizer doesn't support are skipped, and a later
                    // file for the same language replaces an earlier one.
                    if (SetSequence.fromSet(languages).contains(language)) {
                        if (translationFile.startsWith("/")) {
                            translationFile = translationFile.substring(1);
                        }
                        bundledUrls.put(language, translationFile);
                    }
                }
            }
        }
        Iterable<LocaleEntry> customLocales = ((Localizer) ServiceLocator.getBean("localizer")).getCustomLocales();
        // Only the first space-separated token of the build string is kept, so "1234 extra" gives
        // 1234.
        final Wrappers._T<String> buildNumber = new Wrappers._T<String>(((CentralManager) ServiceLocator.getBean("centralManager")).getAppicationBuild().split(" ")[0]);
        if (buildNumber.value == null) {
            buildNumber.value = "dev";
        }

        Sequence
                .fromIterable(customLocales).select(new ISelector<LocaleEntry, String>() {
            public String select(LocaleEntry it) {
                return it.getLocale().getLanguage();
            }
        }).visitAll(new IVisitor<String>() {
            public void visit(final String lang) {
                customTranslationUrls.put(lang, new _FunctionTypes._return_P0_E0<String>() {
                    public String invoke() {
                        // Gives a path of the form translations/{lang}/REPORTS/{build}, which
                        // TranslationsResource serves; only the REPORTS part is addressed here.
                        return UrlUtil.getRestPathUri("translations")
                                .addPathElements(lang, ClientSideTranslationPart.REPORTS.name(), (String) buildNumber.value)
                                .addQueryParameters(new QueryParameter[0])
                                .toString();
                    }
                });
            }
        })
        ;
    }

    @Nullable
    public L10nConfig getL10nConfig() {
        Locale locale = ApplicationMetaDataImpl.getLocale();
        // Bundled keys are lowercase, so the language is lowercased before lookup.
        String lang = locale.getLanguage().toLowerCase();

        String url = bundledUrls.get(lang);
        // A bundled translation wins. A custom URL is used only when no bundled file exists, and
        // url stays null when neither exists, though a config is still returned.
        if (url == null) {
            if (customTranslationUrls.containsKey(lang)) {
                url = customTranslationUrls.get(lang).invoke();
            }
        }
        return new L10nConfig(lang, url);
    }
}
