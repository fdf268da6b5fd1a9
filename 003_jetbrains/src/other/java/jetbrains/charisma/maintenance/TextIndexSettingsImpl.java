/*
 * Keeps one persistent TextIndexSettings entity holding eleven per-language stemmer flags, kept in
 * step with the "textIndexManager" bean. getInstance caches the entity in a static field. On the
 * first call it takes the first stored entity and copies its flags into the manager; when none is
 * stored, it creates one from the manager's current flags and commits it. run registers this
 * object as the persistent class for "TextIndexSettings". getTextIndexFilesPath locates the index
 * directory from the database location property.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.textindex.TextIndexManager;

import java.io.File;

import jetbrains.mps.webr.runtime.servlet.ServletConfigPropertyPlaceholderResolver;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TextIndexSettingsImpl extends BasePersistentClass {
  /**
   * Static cache shared by every caller. Once it is set, getInstance neither queries storage nor
   * touches the manager again.
   */
  private static Entity instance = null;
  public void run() {
    DnqUtils.setPersistentClassInstance("TextIndexSettings", this);
  }
  /**
   * The entity argument is ignored. The "database.location" placeholder is resolved through the
   * servlet config resolver and "textindex" is appended. For a location of /srv/db the result is
   * /srv/db/textindex, made absolute if the location is relative.
   */
  public String getTextIndexFilesPath(Entity entity) {
    return new File(((ServletConfigPropertyPlaceholderResolver)ServiceLocator.getBean("servletConfigPropertyPlaceholderConfigurer")).parseStringValue("database.location"), "textindex").getAbsolutePath();
  }
  /**
   * Fills and returns either a new entity, created in the current transient session when _entity
   * is null, or the one passed in.
   */
  private static Entity constructor(Entity _entity) {
    Entity entity;
    if (EntityOperations.equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("TextIndexSettings");
    } else {
      entity = _entity;
    }
    // Each of the eleven flags is copied from the matching manager getter, so a new entity starts
    // with whatever stemmers the manager uses at that moment.
    PrimitiveAssociationSemantics.set(entity, "stemRussian", ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).getUseRussianStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemGerman", ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).getUseGermanStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemFrench", ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).getUseFrenchStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemSpanish", ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).getUseSpanishStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemItalian", ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).getUseItalianStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemPortuguese", ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).getUsePortugueseStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemDutch", ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).getUseDutchStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemSwedish", ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).getUseSwedishStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemFinnish", ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).getUseFinnishStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemDanish", ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).getUseDanishStemmer(), Boolean.class);
    PrimitiveAssociationSemantics.set(entity, "stemNorwegian", ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).getUseNorwegianStemmer(), Boolean.class);
    return entity;
  }
  // Creates the settings from the manager's current stemmers, or pushes stored settings into the manager.
  public static Entity getInstance() {
    // The lookup and the sync into the manager happen only while the cache is empty, so stored
    // flags reach the manager once, on the first call.
    if (EntityOperations.equals(instance, null)) {
      // Only the first TextIndexSettings entity returned is used; any others are ignored.
      instance = QueryOperations.getFirst(new TreeKeepingEntityIterable(null, "TextIndexSettings", new QueryTree.GetAll()));
      if (EntityOperations.equals(instance, null)) {
        // Passing null makes constructor create the entity rather than fill an existing one.
        instance = TextIndexSettingsImpl.constructor(null);
        // The intermediate commit stores the new entity so that later queries can find it.
        DnqUtils.getCurrentTransientSession().intermediateCommit();
      } else {
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).setUseRussianStemmer((Boolean)PrimitiveAssociationSemantics.get(instance, "stemRussian", Boolean.class, null));
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).setUseGermanStemmer((Boolean)PrimitiveAssociationSemantics.get(instance, "stemGerman", Boolean.class, null));
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).setUseFrenchStemmer((Boolean)PrimitiveAssociationSemantics.get(instance, "stemFrench", Boolean.class, null));
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).setUseSpanishStemmer((Boolean)PrimitiveAssociationSemantics.get(instance, "stemSpanish", Boolean.class, null));
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).setUseItalianStemmer((Boolean)PrimitiveAssociationSemantics.get(instance, "stemItalian", Boolean.class, null));
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).setUsePortugueseStemmer((Boolean)PrimitiveAssociationSemantics.get(instance, "stemPortuguese", Boolean.class, null));
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).setUseDutchStemmer((Boolean)PrimitiveAssociationSemantics.get(instance, "stemDutch", Boolean.class, null));
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).setUseSwedishStemmer((Boolean)PrimitiveAssociationSemantics.get(instance, "stemSwedish", Boolean.class, null));
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).setUseFinishStemmer((Boolean)PrimitiveAssociationSemantics.get(instance, "stemFinnish", Boolean.class, null));
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).setUseDanishStemmer((Boolean)PrimitiveAssociationSemantics.get(instance, "stemDanish", Boolean.class, null));
        ((TextIndexManager)ServiceLocator.getBean("textIndexManager")).setUseNorwegianStemmer((Boolean)PrimitiveAssociationSemantics.get(instance, "stemNorwegian", Boolean.class, null));
      }
    }
    return instance;
  }
}
