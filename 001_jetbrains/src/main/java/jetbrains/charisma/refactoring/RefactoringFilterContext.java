/*
 * Converts the saved queries of every search request, but only once setup is complete; the
 * refactoring is recorded as applied in either case. apply pages through all SearchRequest
 * entities via doUnit. Each request is converted while a temporary server principal set to its
 * owner is active. convertQueriesFromRequest passes each saved query and its project to convert,
 * which rewrites the query text, then drops the project link from the query.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.parser.search.LegacyConvertUtil;
import jetbrains.charisma.smartui.parser.searchRequest.LegacyParser;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringFilterContext extends Refactoring {

  /**
   * convertState values that make convert prefix the stored query with the project instead of
   * running the legacy parser; any other value, CONVERTED too, takes the legacy path.
   */
  public static final byte CREATED_AS_NEW = 2;
  public static final byte CONVERTED = 4;

  @Override
  public void apply(Entity applicationMetaData) {

    // On a setup that is not complete no request is touched, but saveAsAppliedRefactoring below
    // still runs.
    if ((Boolean) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "setupComplete", Boolean.class, null)) {

      // Offset into the SearchRequest list, shared across doUnit callbacks so each call continues
      // where the previous one stopped.
      final Wrappers._int counter = new Wrappers._int(0);
      doUnit("Converted %d search requests...", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        public Integer invoke(Integer pack) {
          int processed = 0;
          // The SearchRequest set itself does not shrink, so it is paged by skipping the requests
          // already handled and taking at most pack more.
          for (Entity request : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("SearchRequest"), counter.value), pack))) {
            try {
              ((PrincipalManager) ServiceLocator.getBean("principalManager")).setTemporaryServerPrincipal(AssociationSemantics.getToOne(request, "owner"));
              convertQueriesFromRequest(request);
            } finally {
              ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetTemporaryServerPrincipal();
            }
            processed++;
          }
          // Example: with pack 100 and 250 requests, calls return 100, 100, 50, then 0, and
          // counter ends at 250.
          counter.value += processed;
          return processed;
        }
      });

    }

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

  /**
   * Every saved query of the request is converted against its own project, which may be null.
   */
  private void convertQueriesFromRequest(Entity searchRequest) {
    for (Entity query : Sequence.fromIterable(AssociationSemantics.getToMany(searchRequest, "savedQueries"))) {
      Entity project = DnqUtils.cast(AssociationSemantics.getToOne(query, "project"), "Project");
      convert(query, project);
      // Once the project is part of the query text, the separate project link is cleared.
      if (!(EntityOperations.equals(project, null))) {
        DirectedAssociationSemantics.setToOne(query, "project", null);

      }
    }
  }

  /**
   * Built-in queries are left alone. Otherwise the query text is rebuilt and oldQuery is cleared.
   */
  public static void convert(Entity savedQuery, Entity project) {
    if ((Boolean) PrimitiveAssociationSemantics.get(savedQuery, "builtIn", Boolean.class, null)) {
      return;
    }
    Byte convertState = (Byte) PrimitiveAssociationSemantics.get(savedQuery, "convertState", Byte.class, null);
    if (convertState != CREATED_AS_NEW && convertState != CONVERTED) {
      String oldQuery = (String) PrimitiveAssociationSemantics.get(savedQuery, "oldQuery", null);
      // If there is no oldQuery, the current query text is what gets converted.
      if (oldQuery == null) {
        oldQuery = (String) PrimitiveAssociationSemantics.get(savedQuery, "query", String.class, null);
      }
      PrimitiveAssociationSemantics.set(savedQuery, "query", LegacyConvertUtil.convertLegacyQuery(((LegacyParser) ServiceLocator.getBean("legacyParser")), oldQuery, project), String.class);
    } else {
      // Example: project shortName ABC and query "state: open" give "#ABC state: open"; with no
      // project the query text stays as it is.
      PrimitiveAssociationSemantics.set(savedQuery, "query", (EntityOperations.equals(project, null) ? "" : "#" + (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null) + " ") + (String) PrimitiveAssociationSemantics.get(savedQuery, "query", String.class, null), String.class);
    }
    PrimitiveAssociationSemantics.set(savedQuery, "oldQuery", null);
    PrimitiveAssociationSemantics.set(savedQuery, "convertedState", null);
  }
}
