/*
 * Lets a root user suspend and resume file deletion by calling start and stop on the shared
 * gcTransaction bean. The boolean each call returns decides the outcome: true answers 200 OK, and
 * false raises IllegalStateException. The exception messages report the state as already suspended
 * or not suspended.
 */
package jetbrains.charisma.smartadmin.rest;

import com.sun.jersey.spi.container.ResourceFilters;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import jetbrains.charisma.persistent.GcTransaction;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.TransactionalResourceFilter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

@Path("/admin/setup/gc")
@Produces({MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8"})
@ResourceFilters(TransactionalResourceFilter.class)
public class AdminSetupGcResource implements Resource {
  @POST
  @Path("/suspendFilesDelete")
  public Response post_SuspendFilesDelete() {
    IsRootSecurityConstraint.check();
    // A false result from start is reported as the suspension already being in effect.
    if (((GcTransaction) ServiceLocator.getBean("gcTransaction")).start()) {
      return Response.ok().build();
    }
    throw new IllegalStateException("Already suspended");
  }

  @POST
  @Path("/resumeFilesDelete")
  public Response post_ResumeFilesDelete() {
    IsRootSecurityConstraint.check();
    // A false result from stop is reported as no suspension being in effect.
    if (((GcTransaction) ServiceLocator.getBean("gcTransaction")).stop()) {
      return Response.ok().build();
    }
    throw new IllegalStateException("Not suspended");
  }
}
