/*
 * Exposes REST endpoints under api/cloak/role for creating a role, changing a role's description,
 * listing roles by an optional filter and deleting a role, each keyed by a ticket in the URL. Each
 * method logs the request, resolves the ticket with ApiService.check, returns 410 Gone on a null
 * session and 403 Forbidden when AccessControl rejects it, and otherwise hands its arguments to
 * AdminRoleService. Only listing accepts isSuperOrAdmin; the three changing endpoints require
 * isSuperAdmin.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.RoleInstance;
import cyvalio.sensnet.api.entity.db.LoginSession;
import cyvalio.sensnet.security.AccessControl;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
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

@Path("api/cloak/role")
@Stateless
@RunAs("root")
public class CloakRoleService {

  static private final Logger LOG =
          Logger.getLogger(CloakRoleService.class.getName());
  @EJB
  private AdminRoleService adminRoleService;
  @EJB
  private ApiService apiService;

  /**
   * Name and description both come from form fields; a missing field arrives as null and is passed
   * on without a check here.
   */
  @Path("{ticket}")
  @POST
  public Response addRole(@PathParam("ticket") String ticket,
          @FormParam("name") String name,
          @FormParam("description") String description) {
    LOG.log(Level.INFO, "addRole name={0} descr={1}",
            new Object[]{name, description});
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal addRole {0} with {1}",
              new Object[]{name, session});
      return Response.status(FORBIDDEN).build();
    }
    return adminRoleService.addRole(name, description);
  }

  /**
   * The role is addressed by name in the path, and only the description is taken from the form.
   * The declared checked exceptions are not caught and go to the container.
   */
  @PUT
  @Path("{ticket}/{name}/description")
  public Response putDescription(@PathParam("ticket") String ticket,
          @PathParam("name") String name,
          @FormParam("description") String description)
          throws IOException, NoSuchAlgorithmException {
    LOG.log(Level.INFO, "putDescription name={0} descr={1}",
            new Object[]{name, description});
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal putDescription {0} with {1}",
              new Object[]{name, session});
      return Response.status(FORBIDDEN).build();
    }
    return adminRoleService.putDescription(name, description);
  }

  @Path("{ticket}")
  @GET
  @Produces({"application/xml", "application/json"})
  public Response getRoles(@PathParam("ticket") String ticket,
          @QueryParam("filter") String filter) {
    LOG.log(Level.INFO, "getRoles {0}", filter);
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    // Reading is allowed under the broader isSuperOrAdmin test, unlike the changing endpoints.
    if (!AccessControl.isSuperOrAdmin(session)) {
      LOG.log(Level.WARNING, "illegal getRoles {0} with {1}",
              new Object[]{filter, session});
      return Response.status(FORBIDDEN).build();
    }
    // GenericEntityImpl carries the List<RoleInstance> type past erasure so the XML or JSON writer
    // can be chosen; a missing filter reaches getRoles as null.
    return Response.ok(new GenericEntityImpl(adminRoleService.getRoles(filter))).build();
  }

  @DELETE
  @Path("{ticket}/{name}")
  @Produces({"application/xml", "application/json"})
  public Response deleteRole(@PathParam("ticket") String ticket,
          @PathParam("name") String name) {
    LOG.log(Level.INFO, "deleteRole {0}", name);
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal deleteRole {0} with {1}",
              new Object[]{name, session});
      return Response.status(FORBIDDEN).build();
    }
    // The delete response, including its status, comes from AdminRoleService.deleteRole.
    return adminRoleService.deleteRole(name);
  }

  /**
   * Fixing the type argument in a subclass lets JAX-RS recover List<RoleInstance> by reflection at
   * runtime.
   */
  static private class GenericEntityImpl extends GenericEntity<List<RoleInstance>> {

    public GenericEntityImpl(List<RoleInstance> entity) {
      super(entity);
    }
  } // end of GenericEntityImpl
}
