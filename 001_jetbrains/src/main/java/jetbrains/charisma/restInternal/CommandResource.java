/*
 * Handles the command line's helper calls over HTTP GET. Four endpoints take the same issue,
 * folder, query and command parameters, reject callers who are not logged in, and parse the
 * command against an issue or project context. They return underline ranges, suggestions, valid
 * commands or a mix of these. Every endpoint runs parse first, and getUnderline, getSuggests and
 * getCommands all read that one ICommandList, so the combined endpoints parse only once. Results
 * are JAXB wrappers, and each method adds a JavaScript media type to the XML and JSON types
 * declared on the class.
 */
package jetbrains.charisma.restInternal;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.smartui.commands.CommandUtil;
import jetbrains.charisma.smartui.commands.ICell;
import jetbrains.charisma.smartui.commands.ICommandList;
import jetbrains.charisma.smartui.commands.RecentCommandsCache;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.webr.htmlComponent.bl.Range;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

@Path(value = "/command")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class CommandResource implements Resource {

   public CommandResource() {
   }

   @GET
   @Path(value = "/suggest")
   @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
   public JaxbSuggest get_Suggest(@QueryParam(value = "issueIds") String issueIds, @QueryParam(value = "folder") String folder, @QueryParam(value = "query") String query, @QueryParam(value = "command") String command, @QueryParam(value = "caret") Integer caret, @QueryParam(value = "optionsLimit") Integer optionsLimit, @QueryParam(value = "noIssuesContext") boolean noIssuesContext) {
      // The login check runs before any folder or issue lookup, so anonymous callers never reach
      // those queries.
      IsLoggedInSecurityConstraint.check();
      ICommandList commandList = this.parse(IssueFolderImpl.findById(folder), query, issueIds, command, noIssuesContext);
      return this.getSuggests(commandList, command, caret, optionsLimit);
   }

   @GET
   @Path(value = "/underline")
   @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
   public JaxbUnderline get_Underline(@QueryParam(value = "issueIds") String issueIds, @QueryParam(value = "folder") String folder, @QueryParam(value = "query") String query, @QueryParam(value = "command") String command, @QueryParam(value = "noIssuesContext") boolean noIssuesContext) {
      IsLoggedInSecurityConstraint.check();
      ICommandList commandList = this.parse(IssueFolderImpl.findById(folder), query, issueIds, command, noIssuesContext);
      return this.getUnderline(command, commandList);
   }

   @GET
   @Path(value = "/underlineAndSuggest")
   @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
   public JaxbUnderlineAndSuggest get_UnderlineAndSuggest(@QueryParam(value = "issueIds") String issueIds, @QueryParam(value = "folder") String folder, @QueryParam(value = "query") String query, @QueryParam(value = "command") String command, @QueryParam(value = "caret") Integer caret, @QueryParam(value = "optionsLimit") Integer optionsLimit, @QueryParam(value = "noIssuesContext") boolean noIssuesContext) {
      IsLoggedInSecurityConstraint.check();
      ICommandList commandList = this.parse(IssueFolderImpl.findById(folder), query, issueIds, command, noIssuesContext);
      // One parse result feeds both parts, so the underline and the suggestions always describe
      // the same command text.
      return new JaxbUnderlineAndSuggest(this.getUnderline(command, commandList), this.getSuggests(commandList, command, caret, optionsLimit));
   }

   @GET
   @Path(value = "/underlineAndSuggestAndCommands")
   @Produces({"application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
   public JaxbUnderlineAndSuggestAndCommands get_UnderlineAndSuggestAndCommands(@QueryParam(value = "issueIds") String issueIds, @QueryParam(value = "folder") String folder, @QueryParam(value = "query") String query, @QueryParam(value = "command") String command, @QueryParam(value = "caret") Integer caret, @QueryParam(value = "optionsLimit") Integer optionsLimit, @QueryParam(value = "noIssuesContext") boolean noIssuesContext) {
      IsLoggedInSecurityConstraint.check();
      ICommandList commandList = this.parse(IssueFolderImpl.findById(folder), query, issueIds, command, noIssuesContext);
      return new JaxbUnderlineAndSuggestAndCommands(this.getUnderline(command, commandList), this.getSuggests(commandList, command, caret, optionsLimit), this.getCommands(commandList));
   }

   // Returns only the commands that CommandUtil.getValidCommands accepts for the parsed list; only
   // the combined endpoint uses it.
   protected JaxbCommands getCommands(ICommandList commandList) {
      return new JaxbCommands(CommandUtil.getValidCommands(commandList));
   }

   // Builds the context the command is interpreted in and hands it to CommandUtil.parse. The
   // command may still be null here, because only the output methods replace null with an empty
   // string.
   private ICommandList parse(Entity folder, String query, String issueIds, String command, boolean noIssuesContext) {
      // Without an explicit folder, fall back to the current user's filter folder
      if (EntityOperations.equals(folder, null)) {
         folder = (Entity) AssociationSemantics.getToOne(AssociationSemantics.getToOne(CurrentUserResidence.getResident(), "profile"), "filterFolder");
      }
      Context context = new Context();
      if (!noIssuesContext) {
         // A non-empty query wins over issueIds. When both are empty or missing, the folder is
         // filtered with that empty query, so the selection depends on the folder alone. Only a
         // blank query with non-empty issueIds uses the encoded id list.
         if (query != null && query.length() > 0 || issueIds == null || issueIds.length() == 0) {
            FilterData filterData = FilterData.create(query, folder, CurrentUserResidence.getResident(), Integer.MAX_VALUE);
            context.setSelectedIssues(filterData.getIssues(true, false));
         } else {
            context.setSelectedIssues(CommandRestUtil.toIssues(issueIds));
         }
      } else {
         // With noIssuesContext no issues are selected; the folder is cast to its IssueFolderImpl
         // persistent class so that getQueryProjects can supply the projects instead.
         context.setSelectedProjects(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getQueryProjects(folder));
      }
      return CommandUtil.parse(command, context);
   }

   // Fills in defaults before asking the parser. A null caret means the end of the text, so "add
   // tag" gets caret 7. A missing or non-positive optionsLimit becomes 15, so both 0 and -3 yield
   // 15.
   private JaxbSuggest getSuggests(ICommandList commandList, String command, Integer caret, Integer optionsLimit) {
      if (command == null) {
         command = "";
      }
      if (caret == null) {
         caret = command.length();
      }
      if (optionsLimit == null || optionsLimit < 1) {
         optionsLimit = 15;
      }
      // Recent commands from the current user's cache are matched against the same text and caret
      // and appended after the parser's suggestions. optionsLimit is passed only to the parser, so
      // the combined list can be longer than the limit.
      Iterable<SuggestItem> recentCommands = RecentCommandsCache.get(CurrentUserResidence.getResident()).getSuggests(command, caret);
      Iterable<SuggestItem> suggestItems = Sequence.fromIterable(CommandUtil.suggest(commandList, caret, optionsLimit)).concat(Sequence.fromIterable(recentCommands));
      return new JaxbSuggest(command, caret, suggestItems);
   }

   // Every cell of the parsed command is cast to Range, so this relies on each ICell also being a
   // Range. Any other cell type throws ClassCastException when the sequence is read.
   private JaxbUnderline getUnderline(String command, ICommandList commandList) {
      if (command == null) {
         command = "";
      }
      return new JaxbUnderline(command, Sequence.fromIterable(commandList.getCells()).<Range>select(new ISelector<ICell, Range>() {
         @Override
         public Range select(ICell it) {
            return (Range) it;
         }
      }));
   }
}
