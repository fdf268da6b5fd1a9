/*
 * Serves a REST GET at /wikiattachment/{issue}/{name} that streams one issue attachment's stored
 * content, but only to callers who supply its access code. The "issueById" transformer turns the
 * issue path segment into an Entity. The attachment is then looked up by name among that issue's
 * attachments. Its accessCode property is compared with the code query parameter, and a
 * ForbiddenException is thrown unless they match. The response carries the attachment's stored
 * mimeType and a Content-Disposition filename. The body is copied from the content blob only when
 * the container writes it out. The request runs under TransactionalResourceFilter.
 */
package jetbrains.charisma.wiki.tagCreators;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.sun.jersey.spi.container.ResourceFilters;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

@Path(value = "/wikiattachment")
@Produces(value = {"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@ResourceFilters(value = TransactionalResourceFilter.class)
public class WikiattachmentResource implements Resource {
  public WikiattachmentResource() {
  }

  @GET
  @Path(value = "/{issue}/{name}")
  public Response get_IssueName(@Transformer(value = "issueById") @PathParam(value = "issue") final Entity issue, @PathParam(value = "name") final String name, @QueryParam(value = "code") final String code) {
    // Restricts the issue's "attachments" to IssueAttachment entities whose name property equals
    // the path name; if several share a name, only the first is used.
    Entity issueAttachment = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(issue, "attachments"), "IssueAttachment", new PropertyEqual("name", name)));
    // A missing or empty stored access code always forbids access, even when code is also empty;
    // otherwise it must equal code exactly, e.g. stored "abc" with code "abc" passes, while code
    // "ABC" or null is rejected.
    if (!(isNotEmpty_okqec0_a0a1a0((String) PrimitiveAssociationSemantics.get(issueAttachment, "accessCode", String.class, null))) || !(((String) PrimitiveAssociationSemantics.get(issueAttachment, "accessCode", String.class, null)).equals(code))) {
      throw new ForbiddenException();
    }

    // The anonymous StreamingOutput below can only capture a final local, so the entity is copied
    // into one.
    final Entity issueAttachment_final = issueAttachment;
    javax.ws.rs.core.Response.ResponseBuilder builder = Response.ok();
    builder.type(MediaType.valueOf((String) PrimitiveAssociationSemantics.get(issueAttachment, "mimeType", String.class, null)));
    // The path name is placed verbatim inside the quoted filename.
    builder.header("Content-Disposition", "filename=\"" + name + "\"");
    // Content is not read here; the blob is copied into the output stream later, when the
    // container calls write after this method has returned.
    builder.entity(new StreamingOutput() {
      public void write(@NotNull OutputStream output) throws IOException, WebApplicationException {
        // Guards the @NotNull contract at runtime and fails with IllegalArgumentException if the
        // container passes a null stream.
        if (output == null) {
          throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "out", "jetbrains/charisma/wiki/tagCreators/WikiattachmentResource$1", "write"));
        }
        IOUtils.copy(PrimitiveAssociationSemantics.getBlob(issueAttachment_final, "content"), output);
      }
    });
    return builder.build();
  }

  // True only for a non-null string of length at least one; a whitespace-only code such as " "
  // still counts as non-empty.
  public static boolean isNotEmpty_okqec0_a0a1a0(String s) {
    return s != null && s.length() > 0;
  }
}
