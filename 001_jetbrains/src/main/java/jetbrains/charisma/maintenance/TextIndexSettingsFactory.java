/*
 * Supplies the single stored text index settings entity and keeps the text index manager in line
 * with it. getOrCreate returns the first TextIndexSettings entity. If one exists, it copies that
 * entity's stemmer flags into the textIndexManager bean. If none exists, it creates a new entity,
 * which TextIndexSettingsImpl seeds from the manager, so the two agree on both paths.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class TextIndexSettingsFactory {
  public TextIndexSettingsFactory() {
  }

  /**
   * The result is the first stored settings entity, or a newly constructed one when the query
   * finds none.
   */
  public Entity getOrCreate() {
    Entity result = QueryOperations.getFirst(QueryOperations.queryGetAll("TextIndexSettings"));
    // A null result means no settings entity has been stored yet.
    if (EntityOperations.equals(result, null)) {
      // A new entity is seeded from the manager's current flags by
      // TextIndexSettingsImpl._constructor, so the manager needs no update on this path.
      result = TextIndexSettingsImpl.constructor();
    } else {
      // An existing entity is the source of truth, so its flags overwrite whatever the manager
      // holds.
      initTextIndexManager(result);
    }
    return result;
  }

  /**
   * Each of the fifteen stored stem flags is copied into the text index manager, one setter per
   * language. For example, an entity with stemGerman true and stemDutch false calls
   * setUseGermanStemmer(true) and setUseDutchStemmer(false). The property names read here must
   * match those written in TextIndexSettingsImpl._constructor.
   */
  public static void initTextIndexManager(final Entity settings) {
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseRussianStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemRussian", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseGermanStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemGerman", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseFrenchStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemFrench", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseSpanishStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemSpanish", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseItalianStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemItalian", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUsePortugueseStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemPortuguese", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseDutchStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemDutch", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseSwedishStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemSwedish", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseFinishStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemFinnish", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseDanishStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemDanish", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseNorwegianStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemNorwegian", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseCzechStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemCzech", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseLatvianStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemLatvian", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseGreekStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemGreek", Boolean.class, null));
    ServiceLocator.<TextIndexManager>getBean("textIndexManager").setUseArabicStemmer(PrimitiveAssociationSemantics.<Boolean>get(settings, "stemArabic", Boolean.class, null));
  }
}
