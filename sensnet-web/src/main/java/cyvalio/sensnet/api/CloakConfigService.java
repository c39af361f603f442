/*
 * Serves ticket-checked HTTP endpoints under api/cloak/config that read and change configuration
 * entries by delegating to AdminConfigService. Each guarded method first resolves the ticket path
 * segment through ApiService.check and answers 410 when no session comes back. It then checks the
 * session's rights with AccessControl, answers 403 on refusal, and only then forwards the call and
 * returns the Response from AdminConfigService. Adding, changing and deleting entries need
 * isSuperAdmin, listing accepts isSuperOrAdmin, and the anonymous read skips the ticket entirely.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.db.ConfigTable;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("api/cloak/config")
@Stateless
@RunAs(value = "root")
public class CloakConfigService {

    private static final Logger LOG = Logger.getLogger(CloakConfigService.class.getName());

    @EJB
    private AdminConfigService adminConfigService;

    @EJB
    private ApiService apiService;


    @Path("{ticket}")
    @POST
    public Response addConfig(@PathParam("ticket") String ticket, @FormParam("key") String key, @FormParam("value") String value) {

        LOG.log(Level.INFO, "addConfig key={0} value={1}", new Object[]{key, value});

        LoginSession session = apiService.check(ticket);

        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(Response.Status.GONE).build();
        }

        // Changes require the stricter isSuperAdmin; of the guarded methods, only getConfigs
        // accepts isSuperOrAdmin.
        if (!AccessControl.isSuperAdmin(session)) {
            LOG.log(Level.WARNING, "illegal addConfig {0} with {1}", new Object[]{key, session});
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        return adminConfigService.addConfig(key, value);
    }


    @PUT
    @Path("{ticket}/{key}/value")
    public Response putValue(@PathParam("ticket") String ticket,
                             @PathParam("key") String key,
                             @FormParam("value") String value)
            throws IOException, NoSuchAlgorithmException {

        LOG.log(Level.INFO, "putDescription key={0} value={1}", new Object[]{key, value});

        LoginSession session = apiService.check(ticket);

        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(Response.Status.GONE).build();
        }

        if (!AccessControl.isSuperAdmin(session)) {
            LOG.log(Level.WARNING, "illegal putDescription {0} with {1}", new Object[]{key, session});
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        return adminConfigService.putValue(key, value);
    }


    @Path("{ticket}")
    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getConfigs(@PathParam("ticket") String ticket, @QueryParam("filter") String filter) {

        LOG.log(Level.INFO, "getConfigs {0}", filter);

        LoginSession session = apiService.check(ticket);

        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(Response.Status.GONE).build();
        }

        if (!AccessControl.isSuperOrAdmin(session)) {
            LOG.log(Level.WARNING, "illegal getConfigs {0} with {1}", new Object[]{filter, session});
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The list is wrapped in GenericEntityImpl so its element type survives erasure and the
        // XML or JSON writer can serialize List<ConfigTable>.
        return Response.ok(new GenericEntityImpl(adminConfigService.getConfig(filter))).build();
    }


    /**
     * No ticket is read here, so the key goes straight to getConfigAnonymous without any session
     * or rights check.
     */
    @Path("anonymous/{key}")
    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response getConfigAnonymous(@PathParam("key") String key) {

        LOG.log(Level.INFO, "getConfigAnonymous {0}", key);

        return Response.ok(new GenericEntityImpl(adminConfigService.getConfigAnonymous(key))).build();
    }


    @DELETE
    @Path("{ticket}/{key}")
    public Response deleteConfig(@PathParam("ticket") String ticket, @PathParam("key") String key) {

        LOG.log(Level.INFO, "deleteConfig {0}", key);

        LoginSession session = apiService.check(ticket);

        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(Response.Status.GONE).build();
        }

        if (!AccessControl.isSuperAdmin(session)) {
            LOG.log(Level.WARNING, "illegal deleteConfig {0} with {1}", new Object[]{key, session});
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        return adminConfigService.deleteConfig(key);
    }


    /**
     * A named subclass fixes the type argument to List<ConfigTable>, which GenericEntity reads
     * from its superclass at runtime to report the entity's generic type.
     */
    private static class GenericEntityImpl extends GenericEntity<List<ConfigTable>> {

        public GenericEntityImpl(List<ConfigTable> entity) {
            super(entity);
        }
    }
}
