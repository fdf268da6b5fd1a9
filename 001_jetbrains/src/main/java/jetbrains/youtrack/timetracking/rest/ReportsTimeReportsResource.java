/*
 * Lists the grouping options a time report can offer for the issues picked by a set of folders and
 * a search query. The query is parsed against those folders, and the projects it names are merged
 * with the projects of the folders themselves; when neither gives any project, every project is
 * used. The result starts with the fixed groupings and continues with one option per readable
 * custom field of those projects.
 */
package jetbrains.youtrack.timetracking.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.main.PerGroupFeatureFlag;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.IFieldValue;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.SearchedValuesAnalyzer;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SpecialFolders;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.timetracking.persistence.GroupByTypesImpl;
import jetbrains.youtrack.timetracking.persistence.Grouping;

@Path("/reports/timeReports")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class ReportsTimeReportsResource implements Resource {
  public ReportsTimeReportsResource() {
  }

  @GET
  @Path("/possibleGroupByCategories")
  public List<GroupByOption> get_PossibleGroupByCategories(@QueryParam("folderId")
  Set<String> folderId, @QueryParam("query")
  String query) {
    // Only login is required here; read access is applied per field when the fields are collected
    // below.
    IsLoggedInSecurityConstraint.check();
    Iterable<Entity> folders = IssueFolderImpl.findByIds(folderId);
    Context context = new Context();
    // The parsed AST is searched only for project values, so other search terms do not narrow the
    // options.
    ParseResult parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(folders, query, context);
    Set<IFieldValue> projectFilters = SetSequence.fromSet(new LinkedHashSet<IFieldValue>());
    SearchedValuesAnalyzer.collectSearchedValues(parseResult.getAST(), PredefinedField.PROJECT, projectFilters);
    Iterable<Entity> projects = SetSequence.fromSet(projectFilters).select(new ISelector<IFieldValue, Entity>() {
      public Entity select(IFieldValue it) {
        return DnqUtils.cast(it.getFieldValue(), "Project");
      }
    });
    // Merges the query's projects with the projects of the given folders; if both are empty the
    // fallback takes all projects, so a query naming no project offers fields from every project.
    projects = QueryOperations.<Entity>union(projects, SpecialFolders.getProjects(folders));
    if (QueryOperations.isEmpty(projects)) {
      projects = QueryOperations.<Entity>queryGetAll("Project");
    }
    // Work author always comes first; work type follows only when the workItemTypesFeatureFlag
    // bean reports it enabled.
    List<Grouping> predefined = ListSequence.fromListAndArray(new ArrayList<Grouping>(), new Grouping.OtherGrouping(GroupByTypesImpl.WORK_AUTHOR.get()));
    if (((PerGroupFeatureFlag) ServiceLocator.getBean("workItemTypesFeatureFlag")).isEnabled()) {
      ListSequence.<Grouping>fromList(predefined).addElement(new Grouping.OtherGrouping(GroupByTypesImpl.WORK_TYPE.get()));
    }
    // Each project's sorted fields are filtered by isReadAccessible and collapsed through their
    // prototype link with selectDistinct. Each result is wrapped as a CustomFieldGrouping and
    // appended after the predefined groupings. Every grouping then becomes a GroupByOption in the
    // returned list.
    return ListSequence.fromListWithValues(new ArrayList<GroupByOption>(), ListSequence.<Grouping>fromList(predefined).<Grouping>concat(Sequence.fromIterable(QueryOperations.<Entity>selectDistinct(Sequence.fromIterable(projects).<Entity>translate(new ITranslator2<Entity, Entity>() {
      public Iterable<Entity> translate(Entity proj) {
        return Sequence.fromIterable(((ProjectImpl) DnqUtils.getPersistentClassInstance(proj, "Project")).getSortedFields(proj)).<Entity>where(new IWhereFilter<Entity>() {
          public boolean accept(Entity field) {
            return ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "ProjectCustomField")).isReadAccessible(field);
          }
        });
      }
    }), "prototype")).<Grouping>select(new ISelector<Entity, Grouping>() {
      public Grouping select(Entity it) {
        return new Grouping.CustomFieldGrouping(it);
      }
    })).<GroupByOption>select(new ISelector<Grouping, GroupByOption>() {
      public GroupByOption select(Grouping it) {
        return new GroupByOption(it);
      }
    }));
  }
}
