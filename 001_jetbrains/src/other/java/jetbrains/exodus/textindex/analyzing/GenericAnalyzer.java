/*
 * Lucene analyzer that tokenizes with a StandardAnalyzer over an ExtraDelimiterReader, always
 * applies Porter stemming, and can stack stemmers for further languages chosen at run time. A
 * static table maps each language name constant to a factory for its stem filter. addLanguage and
 * removeLanguage edit an ordered set of chosen names, which tokenStream reads on each call to
 * build a fresh filter chain. setStopWordExceptions rebuilds the inner StandardAnalyzer with a
 * smaller stop word list. Changes made through these methods affect only streams built afterwards.
 */
package jetbrains.exodus.textindex.analyzing;

import java.io.Reader;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.core.dataStructures.hash.LinkedHashSet;
import jetbrains.exodus.textindex.TextIndexManagerBase;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.PorterStemFilter;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.ar.ArabicStemFilter;
import org.apache.lucene.analysis.cz.CzechStemFilter;
import org.apache.lucene.analysis.de.GermanLightStemFilter;
import org.apache.lucene.analysis.el.GreekLowerCaseFilter;
import org.apache.lucene.analysis.el.GreekStemFilter;
import org.apache.lucene.analysis.es.SpanishLightStemFilter;
import org.apache.lucene.analysis.fi.FinnishLightStemFilter;
import org.apache.lucene.analysis.fr.FrenchLightStemFilter;
import org.apache.lucene.analysis.it.ItalianLightStemFilter;
import org.apache.lucene.analysis.lv.LatvianStemFilter;
import org.apache.lucene.analysis.nl.DutchStemFilter;
import org.apache.lucene.analysis.pt.PortugueseLightStemFilter;
import org.apache.lucene.analysis.ru.RussianLightStemFilter;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.sv.SwedishLightStemFilter;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class GenericAnalyzer extends Analyzer {

    /**
     * Language names: these strings are the keys of stemFilters and the values addLanguage
     * expects.
     */
    @NonNls
    public static final String RUSSIAN = "Russian";

    @NonNls
    public static final String GERMAN = "German";

    @NonNls
    public static final String FRENCH = "French";

    @NonNls
    public static final String SPANISH = "Spanish";

    @NonNls
    public static final String PORTUGUESE = "Portuguese";

    @NonNls
    public static final String ITALIAN = "Italian";

    @NonNls
    public static final String DUTCH = "Dutch";

    @NonNls
    public static final String FINNISH = "Finnish";

    @NonNls
    public static final String SWEDISH = "Swedish";

    @NonNls
    public static final String NORWEGIAN = "Norwegian";

    @NonNls
    public static final String DANISH = "Danish";

    @NonNls
    public static final String CZECH = "Czech";

    @NonNls
    public static final String GREEK = "Greek";

    @NonNls
    public static final String LATVIAN = "Latvian";

    @NonNls
    public static final String ARABIC = "Arabic";

    /**
     * Shared by all instances and filled once in the static block; each factory wraps the given
     * stream in that language's stem filter.
     */
    private static final HashMap<String, TokenFilterCreator> stemFilters = new HashMap<String, TokenFilterCreator>();

    static {
        stemFilters.put(RUSSIAN, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new RussianLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(GERMAN, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new GermanLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(FRENCH, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new FrenchLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(SPANISH, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new SpanishLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(PORTUGUESE, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new PortugueseLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(ITALIAN, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new ItalianLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(DUTCH, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new DutchStemFilter(tokenStream);
            }
        });
        stemFilters.put(FINNISH, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new FinnishLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(SWEDISH, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new SwedishLightStemFilter(tokenStream);
            }
        });
        // Norwegian and Danish use Snowball stemmers picked by name rather than a dedicated filter
        // class.
        stemFilters.put(NORWEGIAN, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new SnowballFilter(tokenStream, "Norwegian");
            }
        });
        stemFilters.put(DANISH, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new SnowballFilter(tokenStream, "Danish");
            }
        });
        stemFilters.put(CZECH, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new CzechStemFilter(tokenStream);
            }
        });
        // Greek tokens are lowercased with the Greek-specific filter first, so the stemmer sees
        // lowercase input.
        stemFilters.put(GREEK, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new GreekStemFilter(new GreekLowerCaseFilter(tokenStream));
            }
        });
        stemFilters.put(LATVIAN, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new LatvianStemFilter(tokenStream);
            }
        });
        stemFilters.put(ARABIC, new TokenFilterCreator() {
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new ArabicStemFilter(tokenStream);
            }
        });
    }

    /**
     * Not final, because setStopWordExceptions swaps in a new analyzer.
     */
    @NotNull
    private StandardAnalyzer standardAnalyzer =  new StandardAnalyzer(TextIndexManagerBase.LUCENE_VERSION);
    /**
     * Insertion-ordered, so stemmers run in the order their languages were added. Adding a
     * language twice keeps its first place and yields one filter.
     */
    @NotNull
    private final Set<String> customStemFilters = new LinkedHashSet<String>();
    /**
     * Passed to ExtraDelimiterReader for every stream; false with the no-argument constructor.
     */
    private final boolean replaceColon;

    public GenericAnalyzer() {
        this(false);
    }

    public GenericAnalyzer(final boolean replaceColon) {
        this.replaceColon = replaceColon;
    }

    /**
     * Exceptions accumulate across calls, because the new set is built from the current analyzer's
     * stop words: removing "a" in one call and "the" in the next leaves both out. Names that are
     * not stop words have no effect.
     */
    public void setStopWordExceptions(@NotNull final String[] stopWordExceptions) {
        HashSet<String> stopWordExceptionSet = new HashSet<String>();
        for (String stopWordException : stopWordExceptions) {
            stopWordExceptionSet.add(stopWordException);
        }
        // Entries are char arrays, so each is turned into a String before checking the exceptions.
        // Kept words are added back unchanged.
        HashSet<Object> stopWordSet = new HashSet<Object>();
        for (Object word : standardAnalyzer.getStopwordSet()) {
            if (!stopWordExceptionSet.contains(new String((char[]) word))) {
                stopWordSet.add(word);
            }
        }
        // Only streams built after this call use the replacement analyzer.
        standardAnalyzer =  new StandardAnalyzer(TextIndexManagerBase.LUCENE_VERSION, stopWordSet);
    }

    /**
     * Chain example: after addLanguage(GERMAN) and addLanguage(FRENCH), text goes through
     * StandardAnalyzer, PorterStemFilter, GermanLightStemFilter, FrenchLightStemFilter and finally
     * ASCIIFoldingFilter. With no languages added, the chain ends after Porter stemming and
     * accents are not folded.
     */
    public TokenStream tokenStream(final String fieldName, final Reader reader) {
        TokenStream tokenStream = standardAnalyzer.tokenStream(fieldName, new ExtraDelimiterReader(reader, replaceColon));
        tokenStream = new PorterStemFilter(tokenStream);
        if (!customStemFilters.isEmpty()) {
            for (final String lang : customStemFilters) {
                // Lookup is by exact name, so each added language must match a key of stemFilters.
                final TokenFilterCreator tokenFilterCreator = stemFilters.get(lang);
                tokenStream = tokenFilterCreator.createFilter(tokenStream);
            }
            // Folding comes after all stemmers, so they see the original accented letters.
            tokenStream = new ASCIIFoldingFilter(tokenStream);
        }
        return tokenStream;
    }

    @Override
    public TokenStream reusableTokenStream(final String fieldName, final Reader reader) {
        return tokenStream(fieldName, reader);
    }

    /**
     * Takes effect at the next tokenStream call. The name should be one of the constants above.
     */
    public void addLanguage(@NotNull final String lang) {
        customStemFilters.add(lang);
    }

    /**
     * Removing a name that was never added changes nothing.
     */
    public void removeLanguage(@NotNull final String lang) {
        customStemFilters.remove(lang);
    }


    /**
     * Factory that wraps a token stream in one language's stem filter.
     */
    private interface TokenFilterCreator {

        TokenFilter createFilter(TokenStream tokenStream);
    }
}
