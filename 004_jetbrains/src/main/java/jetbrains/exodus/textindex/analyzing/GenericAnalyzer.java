/*
 * Lucene analyzer that tokenizes text with a StandardAnalyzer reading through an
 * ExtraDelimiterReader, then applies Porter stemming and, for each added language, a stem filter
 * taken from a static table keyed by the language constants. ASCII folding is appended only when
 * at least one language is present. Stop words can be narrowed by listing exceptions, which
 * rebuilds the inner StandardAnalyzer. Each tokenStream call builds a fresh filter chain.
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

@SuppressWarnings({"HardCodedStringLiteral", "Java6ListAddAll"})
public final class GenericAnalyzer extends Analyzer {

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

    // Maps each language constant to a factory for its stem filter; tokenStream looks languages up
    // here, so only these keys are valid arguments to addLanguage.
    private static final HashMap<String, TokenFilterCreator> stemFilters = new HashMap<String, TokenFilterCreator>();

    static {
        stemFilters.put(RUSSIAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new RussianLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(GERMAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new GermanLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(FRENCH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new FrenchLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(SPANISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new SpanishLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(PORTUGUESE, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new PortugueseLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(ITALIAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new ItalianLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(DUTCH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new DutchStemFilter(tokenStream);
            }
        });
        stemFilters.put(FINNISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new FinnishLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(SWEDISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new SwedishLightStemFilter(tokenStream);
            }
        });
        stemFilters.put(NORWEGIAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                // Norwegian and Danish use Snowball stemmers, chosen by passing the constant's
                // value as the stemmer name.
                return new SnowballFilter(tokenStream, NORWEGIAN);
            }
        });
        stemFilters.put(DANISH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new SnowballFilter(tokenStream, DANISH);
            }
        });
        stemFilters.put(CZECH, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new CzechStemFilter(tokenStream);
            }
        });
        stemFilters.put(GREEK, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                // Greek tokens are lowercased with the Greek-specific filter before they are
                // stemmed.
                return new GreekStemFilter(new GreekLowerCaseFilter(tokenStream));
            }
        });
        stemFilters.put(LATVIAN, new TokenFilterCreator() {
            @Override
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new LatvianStemFilter(tokenStream);
            }
        });
        stemFilters.put(ARABIC, new TokenFilterCreator() {
            @Override         
            public TokenFilter createFilter(final TokenStream tokenStream) {
                return new ArabicStemFilter(tokenStream);
            }
        });
    }

    @NotNull
    private StandardAnalyzer standardAnalyzer;
    @NotNull
    private final Set<String> customStemFilters;
    private final boolean replaceColon;

    public GenericAnalyzer() {
        this(false);
    }

    /**
     * By default colon is not a token delimiter.
     *
     * @param replaceColon if true, colon is a token delimiter
     */
    public GenericAnalyzer(boolean replaceColon) {
        // The default stop-word set is the one StandardAnalyzer provides for the configured
        // LUCENE_VERSION.
        standardAnalyzer = new StandardAnalyzer(TextIndexManagerBase.LUCENE_VERSION);
        customStemFilters = new LinkedHashSet<String>();
        this.replaceColon = replaceColon;
    }

    public void setStopWordExceptions(@NotNull final String[] stopWordExceptions) {
        final HashSet<String> stopWordExceptionSet = new HashSet<String>();
        for (String stopWordException : stopWordExceptions) {
            stopWordExceptionSet.add(stopWordException);
        }
        // Raw set of kept stop-word entries; each entry of the current set is cast to char[] for
        // the comparison, so that set must yield char arrays.
        final HashSet stopWordSet = new HashSet();
        // Filtering starts from the current analyzer's stop words, so exceptions accumulate:
        // excluding "a" and later "the" leaves both excluded, since "a" is no longer in the set
        // the second call reads.
        for (Object word : getStopwordSet()) {
            if (!stopWordExceptionSet.contains(new String((char[]) word))) {
                stopWordSet.add(word);
            }
        }
        // Streams created after this call use the new analyzer with the reduced set.
        standardAnalyzer = new StandardAnalyzer(TextIndexManagerBase.LUCENE_VERSION, stopWordSet);
    }

    public Set<?> getStopwordSet() {
        return standardAnalyzer.getStopwordSet();
    }

    @Override
    public TokenStream tokenStream(final String fieldName, final Reader reader) {
        // Characters are rewritten before StandardAnalyzer sees them, so "foo.bar" reaches the
        // tokenizer as "foo bar" and yields two tokens.
        final TokenStream tokenStream = standardAnalyzer.tokenStream(fieldName, new ExtraDelimiterReader(reader, replaceColon));
        // Porter stemming is applied in every case, whatever languages are added.
        TokenStream stream = new PorterStemFilter(tokenStream);
        if (!customStemFilters.isEmpty()) {
            for (final String lang : customStemFilters) {
                // Each language filter wraps the stream built so far, so the last language in
                // iteration order is applied last; each name must be a key of stemFilters.
                stream = stemFilters.get(lang).createFilter(stream);
            }
            //заменять некорректные символы на соответсвующие по Unicode
            // нужно только для языков с кастомными stem фильтрами
            stream = new ASCIIFoldingFilter(stream);
        }
        return stream;
    }

    @Override
    public TokenStream reusableTokenStream(final String fieldName, final Reader reader) {
        // No reuse: every call builds a new reader wrapper and filter chain through tokenStream.
        return tokenStream(fieldName, reader);
    }

    public void addLanguage(@NotNull final String lang) {
        // Takes effect for streams created after this call; lang should be one of the language
        // constants above.
        customStemFilters.add(lang);
    }

    public void removeLanguage(@NotNull final String lang) {
        // Removing a language that was never added leaves the set unchanged.
        customStemFilters.remove(lang);
    }

    // Factory that wraps a token stream in one language's stem filter.
    private interface TokenFilterCreator {
        TokenFilter createFilter(final TokenStream tokenStream);
    }
}
