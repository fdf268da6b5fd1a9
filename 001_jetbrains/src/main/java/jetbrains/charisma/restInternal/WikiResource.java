/*
 * Exposes two POST endpoints under /wiki that turn wiki markup into rendered text for a logged-in
 * user, each wrapped by the transactional resource filter. Both check login first. Both then build
 * the output through ContentBuilder with a callback that writes an indent, the processor's
 * processSafe result and a newline. The issue-scoped variant binds the processor to an issue
 * resolved from the path and filters attributes for that issue, while the other reads its text
 * from a posted map.
 */
package jetbrains.charisma.restInternal;

import com.sun.jersey.spi.container.ResourceFilters;

import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.rest.IsLoggedInSecurityConstraint;
import jetbrains.charisma.wiki.CharismaWikiProcessor;
import jetbrains.charisma.wiki.CharismaWikiProcessorMarkup;
import jetbrains.charisma.wiki.tagCreators.AttrManufactures;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.mps.webr.runtime.util.ContentBuilder;

import webr.framework.textBuilder.TBuilderContext;

@Path("/wiki")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = {TransactionalResourceFilter.class})
public class WikiResource implements Resource {

  public WikiResource() {
  }

  @POST
  @Path("/wiki/{contextIssue}")
  @Produces("text/plain;charset=UTF-8")
  public String post_WikiContextIssue(@Transformer("issueById") @PathParam("contextIssue") final Entity contextIssue, @QueryParam("text") final String text) {
    IsLoggedInSecurityConstraint.check();
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        // The cast to CharismaWikiProcessorMarkup is what exposes the issue-link and
        // attribute-filter setters, and both are chained before processSafe so they take effect
        // for this rendering.
        builderContext.append(((CharismaWikiProcessorMarkup)CharismaWikiProcessor.getInstance().createProcessor(text)).setIssueLinkissue(contextIssue).setCharismaWikiProcessor_attrFilter(AttrManufactures.forIssue(contextIssue)).processSafe(builderContext));
        builderContext.appendNewLine();
      }
    }, false);
  }

  @POST
  @Path("/wikifyText")
  @Produces("text/plain;charset=UTF-8")
  public String post_WikifyText(Map<String, String> data) {
    IsLoggedInSecurityConstraint.check();
    final String text = data.get("text");
    // A posted map without a "text" key yields an empty response, and no processor is created.
    if (text == null) {
      return "";
    }
    return ContentBuilder.toString(new _FunctionTypes._void_P1_E0<TBuilderContext>() {
      public void invoke(TBuilderContext builderContext) {
        builderContext.appendIndent();
        builderContext.append(CharismaWikiProcessor.getInstance().createProcessor(text).processSafe(builderContext));
        builderContext.appendNewLine();
      }
    }, false);
  }
}
