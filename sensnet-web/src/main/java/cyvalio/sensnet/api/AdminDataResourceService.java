/*
 * REST endpoints under admin/resource that let root manage data resources and the roles linked to
 * each one. Resources are looked up by integer id through DataResourceFacade, and roles by name
 * through RoleTableFacade. A role link is changed by editing the resource's role collection and
 * then saving the resource. Writes are followed by flush on the facade. A missing entity is
 * answered with an error status, except in getRoles, which throws.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.RoleInstance;
import cyvalio.sensnet.api.entity.db.DataResource;
import cyvalio.sensnet.api.entity.db.RoleTable;
import cyvalio.sensnet.api.session.DataResourceFacade;
import cyvalio.sensnet.api.session.RoleTableFacade;

import java.io.IOException;
import java.util.Collection;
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
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("admin/resource")
@Stateless
@DeclareRoles({"root", "watch"})
public class AdminDataResourceService {

    private static final Logger LOG = Logger.getLogger(AdminDataResourceService.class.getName());

    @EJB
    private DataResourceFacade ejbDataResource;
    @EJB
    private RoleTableFacade ejbRoleTable;

    // An unknown id raises NotFoundException, which JAX-RS turns into 404. A null role collection
    // returns null, which JAX-RS answers with 204 and no body. An empty collection gives an empty
    // array.
    @RolesAllowed("root")
    @GET
    @Path("{id}/role")
    public RoleInstance[] getRoles(@PathParam("id") int idResource) {
        LOG.log(Level.INFO, "getRoles resource={0}", idResource);
        DataResource dr = ejbDataResource.find(idResource);
        if (dr == null) {
            LOG.log(Level.WARNING, "resource={0} does not exist", idResource);
            throw new NotFoundException("resource does not exist");
        }
        Collection<RoleTable> list = dr.getRoleTableCollection();
        if (list == null) {
            return null;
        }
        int i = 0;
        // The array is sized to the collection and filled in its iteration order, with each
        // RoleTable converted by DataConversion.move.
        RoleInstance[] result = new RoleInstance[list.size()];
        for (RoleTable t : list) {
            result[i++] = DataConversion.move(t);
        }
        return result;
    }

    // The role is checked before the resource, so when both are unknown the reply names the role.
    // Either miss gives 404 with a text message.
    @RolesAllowed("root")
    @POST
    @Path("{id}/role")
    public Response addRole(@PathParam("id") int idResource, @FormParam("role") String role) {
        LOG.log(Level.INFO, "addRole resource={0} role={1}", new Object[]{idResource, role});
        RoleTable r = ejbRoleTable.find(role);
        if (r == null) {
            LOG.log(Level.WARNING, "role={0} is unknown, will not be assigned", role);
            return Response.status(Response.Status.NOT_FOUND).entity("role is unknown, define it first").build();
        }
        DataResource dr = ejbDataResource.find(idResource);
        if (dr == null) {
            LOG.log(Level.WARNING, "resource={0} does not exist", idResource);
            return Response.status(Response.Status.NOT_FOUND).entity("resource does not exist").build();
        }
        // A role that is already linked gives false. In that case nothing is saved and the body
        // reads "add=false".
        boolean result = !dr.getRoleTableCollection().contains(r) && dr.getRoleTableCollection().add(r);
        // Only a real change is saved: edit and flush run just when the role was newly added.
        if (result) {
            ejbDataResource.edit(dr);
            ejbDataResource.flush();
        }
        // The status is always 200, so the client has to read the body, "add=true" or "add=false",
        // to learn whether a link was made.
        return Response.ok("add=" + result).build();
    }

    @RolesAllowed("root")
    @DELETE
    @Path("{id}/role/{role}")
    public Response removeRole(@PathParam("id") int idResource, @PathParam("role") String role) {
        LOG.log(Level.INFO, "removeRole resource={0} role={1}", new Object[]{idResource, role});
        RoleTable r = ejbRoleTable.find(role);
        if (r == null) {
            LOG.log(Level.WARNING, "role={0} is unknown, will not be assigned", role);
            return Response.status(Response.Status.NOT_FOUND).entity("role is unknown, define it first").build();
        }
        DataResource dr = ejbDataResource.find(idResource);
        if (dr == null) {
            LOG.log(Level.WARNING, "resource={0} does not exist", idResource);
            return Response.status(Response.Status.NOT_FOUND).entity("resource does not exist").build();
        }
        // Mirrors addRole: contains is checked first, so remove runs only for a linked role. A
        // body of "remove=false" with status 200 means the role was not linked to this resource.
        boolean result = dr.getRoleTableCollection().contains(r) && dr.getRoleTableCollection().remove(r);
        if (result) {
            ejbDataResource.edit(dr);
            ejbDataResource.flush();
        }
        return Response.ok("remove=" + result).build();
    }

    // The id comes from the form and is not generated here, and a missing map_layer form field
    // binds as false. Because create and flush run inside the try, any Throwable from either is
    // logged and gives 500. Success returns the id as plain text.
    @RolesAllowed("root")
    @POST
    public Response addDataResource(@FormParam("id_resource") int idResource,
            @FormParam("name") String name,
            @FormParam("map_layer") boolean mapLayer,
            @FormParam("units") String units,
            @FormParam("description") String description) {
        LOG.log(Level.INFO, "addDataResource id={0} name={1} map={2} units={3} descr={4}",
                new Object[]{idResource, name, mapLayer, units, description});

        DataResource dr = new DataResource(idResource, name, mapLayer, units, description);
        try {
            ejbDataResource.create(dr);
            ejbDataResource.flush();
            return Response.ok(dr.getIdResource(), MediaType.TEXT_PLAIN).build();
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "addDataResource", ex);
            return Response.serverError().build();
        }
    }

    // Every field is overwritten from the form. A field left out of the request becomes null, or
    // false for map_layer, instead of keeping its old value. An unknown id is answered with status
    // 401 and no body.
    @RolesAllowed("root")
    @PUT
    @Path("{id_resource}")
    public Response putDataResource(@PathParam("id_resource") int idResource,
            @FormParam("name") String name,
            @FormParam("map_layer") boolean mapLayer,
            @FormParam("units") String units,
            @FormParam("description") String description) throws IOException {
        LOG.log(Level.INFO, "putDataResource id={0} name={1} map={2} units={3} descr={4}",
                new Object[]{idResource, name, mapLayer, units, description});
        DataResource dr = ejbDataResource.find(idResource);

        if (dr != null) {
            dr.setName(name);
            dr.setUnits(units);
            dr.setMapLayer(mapLayer);
            dr.setDescription(description);

            ejbDataResource.edit(dr);
            ejbDataResource.flush();

            return Response.ok().build();
        }
        LOG.log(Level.INFO, "not found {0}", idResource);
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // Without a filter every resource is returned; otherwise the facade's findAll(filter) decides
    // which ones match.
    @RolesAllowed("root")
    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public List<DataResource> getDataResources(@QueryParam("filter") String filter) {
        LOG.log(Level.INFO, "getDataResources {0}", filter);
        if (filter == null) {
            return ejbDataResource.findAll();
        } else {
            return ejbDataResource.findAll(filter);
        }
    }

    // Removes the resource found by id and answers 200 with no body; an unknown id is answered
    // with 401.
    @RolesAllowed("root")
    @DELETE
    @Path("{id_resource}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response deleteDataResource(@PathParam("id_resource") int idResource) {
        LOG.log(Level.INFO, "deleteDataResource {0}", idResource);
        DataResource dr = ejbDataResource.find(idResource);
        if (dr != null) {
            LOG.log(Level.INFO, "found {0}", dr);
            ejbDataResource.remove(dr);
            ejbDataResource.flush();
            return Response.ok().build();
        }
        LOG.log(Level.INFO, "not found {0}", idResource);
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }
}
