package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.RoleInstance;
import cyvalio.sensnet.api.entity.db.RoleTable;
import cyvalio.sensnet.api.session.RoleTableFacade;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Manage the role definition table.
 *
 * <pre>
 *
 * root
 *    AdminRoleService
 *
 * </pre>
 */
@Path("admin/role")
@Stateless
@DeclareRoles({"root", "watch"})
public class AdminRoleService {

  /** The logger. */
  private static final Logger LOG = Logger.getLogger(AdminRoleService.class.getName());

  @EJB
  private RoleTableFacade ejbRoleTable;


  /**
   * Add a new role to db.
   *
   * @param name         the role name
   * @param description  the role description
   *
   * @return the name of insertion or ERROR 500 or CONFLICT
   */
  @RolesAllowed("root")
  @POST
  public Response addRole(
      @FormParam("name") String name,
      @FormParam("description") String description
      ) {
    LOG.log(Level.INFO, "addRole name={0} descr={1}", new Object[] {name,description});

    // The duplicate check is a separate look-up. A duplicate that still reaches create fails there
    // and is answered with 500 by the catch below, not CONFLICT.
    if (ejbRoleTable.find(name) != null) {
      LOG.log(Level.WARNING, "addRole name={0} already exists", name);
      return Response.status(Response.Status.CONFLICT).build();
    }

    RoleTable role = new RoleTable();
    role.setName(name);
    role.setDescription(description);

    try {
      ejbRoleTable.create(role);
      ejbRoleTable.flush();
      // The name is the key, so it is echoed back as the result of the insertion.
      return Response.ok(role.getName(), MediaType.TEXT_PLAIN).build();
    } catch (Throwable ex) {
      LOG.log(Level.SEVERE, "addRole", ex);
      return Response.serverError().build();
    }
  }


  /**
   * Update the role description.
   *
   * @param name         the role to update
   * @param description  the new description
   *
   * @return the status of
   */
  @RolesAllowed("root")
  @PUT
  @Path("{name}/description")
  public Response putDescription(
      @PathParam("name") String name,
      @FormParam("description") String description
      ) throws IOException, NoSuchAlgorithmException {
    LOG.log(Level.INFO, "putDescription name={0} descr={1}", new Object[] {name,description});

    RoleTable role = ejbRoleTable.find(name);
    if (role == null) {
      LOG.log(Level.INFO, "not found {0}", name);
      // A missing role answers 401 UNAUTHORIZED, as deleteRole does, rather than 404; callers must
      // read it as not found.
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    role.setDescription(description);
    ejbRoleTable.edit(role);
    ejbRoleTable.flush();

    return Response.ok().build();
  }


  /**
   * Get all roles by name, filtered.
   *
   * @param filter  get only those matching the expression
   *
   * @return the roles
   */
  @RolesAllowed("root")
  @GET
  @Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
  public List<RoleInstance> getRoles(
      @QueryParam("filter") String filter
      ) {
    LOG.log(Level.INFO, "getRoles {0}", filter);

    // Only an absent filter lists everything. An empty filter string still goes to
    // findAll(filter).
    if (filter == null) {
      List<RoleInstance> result = new ArrayList<>();
      for (RoleTable role :  ejbRoleTable.findAll()) {
        // Entities are converted to RoleInstance before leaving the service.
        result.add(DataConversion.move(role));
      }
      return result;
    } else {
      List<RoleInstance> result = new ArrayList<>();
      for (RoleTable role :  ejbRoleTable.findAll(filter)) {
        result.add(DataConversion.move(role));
      }
      return result;
    }
  }


  /**
   * Delete the role. This fails if the id does not exist!
   *
   * @param name the role to delete
   *
   * @return the status of
   */
  @RolesAllowed("root")
  @DELETE
  @Path("{name}")
  @Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
  public Response deleteRole(@PathParam("name") String name) {
    LOG.log(Level.INFO, "deleteRole {0}", name);

    RoleTable role = ejbRoleTable.find(name);
    if (role != null) {
      LOG.log(Level.INFO, "found {0}", role);
      ejbRoleTable.remove(role);
      ejbRoleTable.flush();
      return Response.ok().build();
    }

    LOG.log(Level.INFO, "not found {0}", name);
    return Response.status(Response.Status.UNAUTHORIZED).build();
  }


}
