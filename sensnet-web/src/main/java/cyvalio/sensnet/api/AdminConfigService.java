/*
 * REST endpoints under admin/config that create, update, list and delete key-value configuration
 * entries, each one restricted to the root role. Every method works through the injected
 * ConfigTableFacade, looking an entry up by its key before changing it. Each write is followed by
 * flush on the facade, so the change is pushed within the request.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.db.ConfigTable;
import cyvalio.sensnet.api.session.ConfigTableFacade;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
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

@Path("admin/config")
@Stateless
@DeclareRoles({"root", "watch"})
public class AdminConfigService {

    private static final Logger LOG = Logger.getLogger(AdminConfigService.class.getName());
    
    @EJB
    private ConfigTableFacade ejbConfigTable;

    // Answers 409 Conflict when the key already exists. Otherwise it answers with the new key as
    // plain text. Because create and flush sit inside the try, any Throwable from either is logged
    // and becomes a 500 with no body.
    @RolesAllowed("root")
    @POST
    public Response addConfig(@FormParam("key") String key, @FormParam("value") String value) {
        LOG.log(Level.INFO, "addConfig key={0} value={1}", new Object[]{key, value});
        
        if (ejbConfigTable.find(key) != null) {
            LOG.log(Level.WARNING, "addConfig key={0} already exists", key);
            return Response.status(Response.Status.CONFLICT).build();
        }
        
        ConfigTable config = new ConfigTable();
        config.setKey(key);
        config.setValue(value);
        try {
            ejbConfigTable.create(config);
            ejbConfigTable.flush();
            return Response.ok(config.getKey(), MediaType.TEXT_PLAIN).build();
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "addConfig", ex);
            return Response.serverError().build();
        }
    }

    // Only an existing entry is updated; an unknown key gives 404 and creates nothing. Success is
    // 200 with no body.
    @RolesAllowed("root")
    @PUT
    @Path("{key}/value")
    public Response putValue(@PathParam("key") String key, @FormParam("value") String value)
            throws IOException, NoSuchAlgorithmException {
        LOG.log(Level.INFO, "putValue key={0} value={1}", new Object[]{key, value});
        ConfigTable config = ejbConfigTable.find(key);
        if (config != null) {
            config.setValue(value);
            ejbConfigTable.edit(config);
            ejbConfigTable.flush();
            return Response.ok().build();
        }
        LOG.log(Level.INFO, "not found {0}", key);
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    // Without a filter query parameter every entry is returned. An empty filter string is not
    // null, so it still goes to findAll(filter).
    @RolesAllowed("root")
    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public List<ConfigTable> getConfig(@QueryParam("filter") String filter) {
        LOG.log(Level.INFO, "getConfig {0}", filter);
        if (filter == null) {
            return ejbConfigTable.findAll();
        } else {
            return ejbConfigTable.findAll(filter);
        }
    }

    // Passes the path key unchanged to the facade's findAllAnonymous and returns its list.
    @RolesAllowed("root")
    @GET
    @Path("anonymous/{key}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public List<ConfigTable> getConfigAnonymous(@PathParam("key") String key) {
        LOG.log(Level.INFO, "getConfigAnonymous {0}", key);
        return ejbConfigTable.findAllAnonymous(key);
    }

    // When the key matches an entry exactly, only that entry is removed and the answer is the
    // count 1 as plain text.
    @RolesAllowed("root")
    @DELETE
    @Path("{key}")
    public Response deleteConfig(@PathParam("key") String key) {
        LOG.log(Level.INFO, "deleteConfig {0}", key);
        ConfigTable config = ejbConfigTable.find(key);
        if (config != null) {
            LOG.log(Level.INFO, "found {0}", config);
            ejbConfigTable.remove(config);
            ejbConfigTable.flush();
            return Response.ok(1, MediaType.TEXT_PLAIN).build();
        }
        LOG.log(Level.INFO, "not found {0}", key);
        // no exact key: remove every entry matched by the key as a filter
        int count = 0;
        // Entries are removed one by one, and a single flush after the loop pushes all the
        // removals together. When nothing matches, the answer is still 200, with count 0.
        for (ConfigTable c : ejbConfigTable.findAll(key)) {
            ejbConfigTable.remove(c);
            count++;
        }
        ejbConfigTable.flush();
        return Response.ok(count, MediaType.TEXT_PLAIN).build();
    }
}
