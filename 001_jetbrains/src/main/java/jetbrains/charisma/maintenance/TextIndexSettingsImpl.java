/*
 * Persistent class for the TextIndexSettings entity type. run registers this instance with
 * DnqUtils under that type name, and the static constructor() later looks the instance up by the
 * same name and calls _constructor. A new entity copies each of the fifteen stemmer flags from the
 * textIndexManager bean, so its first state matches the running manager. getTextIndexFilesPath
 * derives the index directory from the configured database location.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.io.File;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TextIndexSettingsImpl extends BasePersistentClassImpl {
  /**
   * The entity type name is used both to register this instance and to create entities of that
   * type.
   */
  static private String __ENTITY_TYPE__ = "TextIndexSettings";

  public TextIndexSettingsImpl() {
  }

  /**
   * This registers the instance as the persistent class for the entity type. constructor() finds
   * it by the same name, so registration must happen before any entity is constructed.
   */
  public void run() {
    DnqUtils.<TextIndexSettingsImpl>setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The entity is created through the base class, then each of the fifteen stem flags is seeded
   * from the manager's current getter, so a fresh settings entity mirrors the flags the manager
   * already uses.
   */
  protected Entity _constructor(final String _entityType_) {
    final Entity entity = super._constructor(_entityType_);
    // Each getter result is cast to boolean and stored with Boolean as the property class.
    // TextIndexSettingsFactory.initTextIndexManager reads these same property names back.
    PrimitiveAssociationSemantics.set(entity, "stemRussian", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseRussianStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemGerman", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseGermanStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemFrench", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseFrenchStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemSpanish", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseSpanishStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemItalian", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseItalianStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemPortuguese", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUsePortugueseStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemDutch", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseDutchStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemSwedish", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseSwedishStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemFinnish", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseFinnishStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemDanish", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseDanishStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemNorwegian", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseNorwegianStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemCzech", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseCzechStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemLatvian", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseLatvianStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemGreek", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseGreekStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemArabic", (boolean) ServiceLocator.<TextIndexManager>getBean("textIndexManager").getUseArabicStemmer(), Boolean.class);
    return entity;
  }

  /**
   * The database.location placeholder is resolved and a textindex folder is appended to it. A
   * location of /data/db gives /data/db/textindex as an absolute path.
   */
  public String getTextIndexFilesPath(final Entity entity) {
    return new File(ServiceLocator.getResolver().parseStringValue("database.location"), "textindex").getAbsolutePath();
  }

  /**
   * This is the package-visible entry point used by TextIndexSettingsFactory.getOrCreate, and it
   * depends on run having registered the instance first.
   */
  static Entity constructor() {
    return DnqUtils.<TextIndexSettingsImpl>getPersistentClassInstance(null, __ENTITY_TYPE__)._constructor(__ENTITY_TYPE__);
  }
}
