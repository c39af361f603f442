/*
 * Exposes REST endpoints under api/cloak/resource for listing, creating, updating and deleting
 * data resources and for attaching or detaching role names on a resource, with the caller
 * identified by a ticket in the URL. Every endpoint runs the same steps in the same order: log the
 * request, resolve the ticket through ApiService.check, answer 410 Gone when no session comes
 * back, test the session with AccessControl and answer 403 Forbidden on failure, and only then
 * delegate to AdminDataResourceService. Read endpoints accept isSuperOrAdmin, while every changing
 * endpoint requires isSuperAdmin. Because of @RunAs, the delegate calls carry the root role
 * whoever the caller is, so the ticket and AccessControl checks here are made before that.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.db.DataResource;
import cyvalio.sensnet.api.entity.db.LoginSession;
import cyvalio.sensnet.security.AccessControl;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.GONE;

@Path("api/cloak/resource")
@Stateless
@RunAs("root")
public class CloakDataResourceService {

  /**
   * Messages use MessageFormat placeholders, so numeric ids are printed with grouping, for example
   * 1234 appears as "1,234".
   */
  static private final Logger LOG =
          Logger.getLogger(CloakDataResourceService.class.getName());
  @EJB
  private AdminDataResourceService adminDataResourceService;
  /**
   * Turns a ticket string into its LoginSession; a null result is treated as an unknown or expired
   * ticket.
   */
  @EJB
  private ApiService apiService;

  /**
   * Wraps whatever AdminDataResourceService.getRoles returns in a 200 response; an id segment that
   * is not an int fails conversion, and JAX-RS rejects the request before this body runs.
   */
  @Path("{ticket}/{id}/role")
  @GET
  public Response getRoles(@PathParam("ticket") String ticket,
          @PathParam("id") int idResource) {
    LOG.log(Level.INFO, "getRoles resource={0}", idResource);
    LoginSession session = apiService.check(ticket);
    // The session test has to come before the AccessControl test, because the AccessControl test
    // is given this session and a null one has nothing to check.
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    // Reading a resource's roles needs only the wider isSuperOrAdmin test, unlike adding or
    // removing them.
    if (!AccessControl.isSuperOrAdmin(session)) {
      LOG.log(Level.WARNING, "illegal getRoles {0} with {1}",
              new Object[]{idResource, session});
      return Response.status(FORBIDDEN).build();
    }
    return Response.ok(adminDataResourceService.getRoles(idResource)).build();
  }

  /**
   * The role name comes from a form field. The status and body of a successful call are whatever
   * AdminDataResourceService.addRole builds; this method itself produces only 410 or 403.
   */
  @POST
  @Path("{ticket}/{id}/role")
  public Response addRole(@PathParam("ticket") String ticket,
          @PathParam("id") int idResource,
          @FormParam("role") String role) {
    LOG.log(Level.INFO, "addRole resource={0} role={1}",
            new Object[]{idResource, role});
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal addRole {0} with {1}",
              new Object[]{idResource, session});
      return Response.status(FORBIDDEN).build();
    }
    return adminDataResourceService.addRole(idResource, role);
  }

  /**
   * Unlike addRole, the role to remove is taken from the last path segment, not from the form.
   */
  @DELETE
  @Path("{ticket}/{id}/role/{role}")
  public Response removeRole(@PathParam("ticket") String ticket,
          @PathParam("id") int idResource,
          @PathParam("role") String role) {
    LOG.log(Level.INFO, "removeRole resource={0} role={1}",
            new Object[]{idResource, role});
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal removeRole {0} with {1}",
              new Object[]{idResource, session});
      return Response.status(FORBIDDEN).build();
    }
    return adminDataResourceService.removeRole(idResource, role);
  }

  /**
   * The resource id is sent in the form, not the path. Both id_resource and map_layer are
   * primitives, so under JAX-RS an absent id_resource arrives as 0 and an absent map_layer as
   * false, not as an error.
   */
  @Path("{ticket}")
  @POST
  public Response addDataResource(@PathParam("ticket") String ticket,
          @FormParam("id_resource") int idResource,
          @FormParam("name") String name,
          @FormParam("map_layer") boolean mapLayer,
          @FormParam("units") String units,
          @FormParam("description") String description) {
    LOG.log(Level.INFO, "addDataResource id={0} name={1} map={2} units={3} descr={4}",
            new Object[]{idResource, name, mapLayer, units, description});
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal addDataResource {0} with {1}",
              new Object[]{idResource, session});
      return Response.status(FORBIDDEN).build();
    }
    return adminDataResourceService.addDataResource(idResource, name, mapLayer, units, description);
  }

  /**
   * Takes the same fields as addDataResource, but the id comes from the path. The declared
   * IOException is not caught here and goes to the container.
   */
  @PUT
  @Path("{ticket}/{id_resource}")
  public Response putDataResource(@PathParam("ticket") String ticket,
          @PathParam("id_resource") int idResource,
          @FormParam("name") String name,
          @FormParam("map_layer") boolean mapLayer,
          @FormParam("units") String units,
          @FormParam("description") String description)
          throws IOException {
    LOG.log(Level.INFO, "putDataResource id={0} name={1} map={2} units={3} descr={4}",
            new Object[]{idResource, name, mapLayer, units, description});
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal putDataResource {0} with {1}",
              new Object[]{idResource, session});
      return Response.status(FORBIDDEN).build();
    }
    return adminDataResourceService.putDataResource(idResource, name, mapLayer, units, description);
  }

  @GET
  @Path("{ticket}")
  @Produces({"application/xml", "application/json"})
  public Response getDataResources(@PathParam("ticket") String ticket,
          @QueryParam("filter") String filter) {
    LOG.log(Level.INFO, "getDataResources {0}", filter);
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    // Listing uses the broader isSuperOrAdmin test; the filter is logged in place of an id.
    if (!AccessControl.isSuperOrAdmin(session)) {
      LOG.log(Level.WARNING, "illegal getDataResources {0} with {1}",
              new Object[]{filter, session});
      return Response.status(FORBIDDEN).build();
    }
    // The filter is null when the query parameter is absent and is passed on unchanged.
    // GenericEntityImpl keeps the List<DataResource> element type that erasure would hide, so an
    // XML or JSON writer can be chosen.
    return Response.ok(new GenericEntityImpl(adminDataResourceService.getDataResources(filter))).build();
  }

  @DELETE
  @Path("{ticket}/{id_resource}")
  @Produces({"application/xml", "application/json"})
  public Response deleteDataResource(@PathParam("ticket") String ticket,
          @PathParam("id_resource") int idResource) {
    LOG.log(Level.INFO, "deleteDataResource {0}", idResource);
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal deleteDataResource {0} with {1}",
              new Object[]{idResource, session});
      return Response.status(FORBIDDEN).build();
    }
    // The delete response, including its status, is built entirely by
    // AdminDataResourceService.deleteDataResource.
    return adminDataResourceService.deleteDataResource(idResource);
  }

  /**
   * Subclassing GenericEntity fixes the type argument in the class signature, where JAX-RS reads
   * it by reflection at runtime.
   */
  static private class GenericEntityImpl extends GenericEntity<List<DataResource>> {

    public GenericEntityImpl(List<DataResource> entity) {
      super(entity);
    }
  } // end of GenericEntityImpl
}
