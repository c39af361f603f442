/*
 * Exposes REST endpoints under api/cloak/unit for reading and changing units, their roles and
 * their status, and each one takes a login ticket as its first path segment. Every method first
 * resolves the ticket through apiService.check and answers 410 Gone when that yields no session.
 * It then tests the session's rights through AccessControl and answers 403 Forbidden when they
 * fall short. Allowed requests go on to adminUnitService, whose result is either returned as the
 * Response or wrapped in a 200 OK. Read and status methods switch on the session's category: a
 * superadmin call passes no user id, an admin call passes the session's user id, and any other
 * category is refused.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogueNoJpa;
import cyvalio.sensnet.api.entity.db.LoginSession;
import cyvalio.sensnet.security.AccessControl;

import java.math.BigInteger;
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

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.APPLICATION_XML;
import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.GONE;

@Path("api/cloak/unit")
@Stateless
@RunAs("root")
public class CloakUnitService {
    private static final Logger LOG = Logger.getLogger(CloakUnitService.class.getName());

    @EJB
    private AdminUnitService adminUnitService;
    @EJB
    private ApiService apiService;

    /**
     * Lists the unit's roles for a superadmin or admin session. JAX-RS converts the uid segment to
     * a short, so a non-number or a value outside -32768..32767 fails before this method runs.
     */
    @GET
    @Path("{ticket}/{uid}/role")
    public Response getRoles(@PathParam("ticket") String ticket, @PathParam("uid") short unitId) {
        LOG.log(Level.INFO, "getRoles unitId={0}", unitId);
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            // 410 Gone lets a client tell a rejected ticket apart from the 403 that is sent when a
            // valid session lacks rights.
            return Response.status(GONE).build();
        }
        if (!AccessControl.isSuperOrAdmin(session)) {
            LOG.log(Level.WARNING, "illegal getRoles {0} with {1}", new Object[]{unitId, session});
            return Response.status(FORBIDDEN).build();
        }
        // Unlike addRole and removeRole, whose service calls build their own Response, the role
        // list is wrapped in a 200 OK here.
        return Response.ok().entity(adminUnitService.getRoles(unitId)).build();
    }

    /**
     * Adds a role to the unit. The role from the form goes to AccessControl.isSuperOrAdminWith
     * together with the session, so whether the call may proceed can depend on the role being
     * added; removeRole uses the same check.
     */
    @POST
    @Path("{ticket}/{uid}/role")
    public Response addRole(@PathParam("ticket") String ticket, @PathParam("uid") short unitId,
            @FormParam("role") String role) {
        LOG.log(Level.INFO, "addRole unitId={0} role={1}", new Object[]{unitId, role});
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }
        if (!AccessControl.isSuperOrAdminWith(session, role)) {
            LOG.log(Level.WARNING, "illegal addRole {0} with {1} as {2}", new Object[]{unitId, role, session});
            return Response.status(FORBIDDEN).build();
        }
        return adminUnitService.addRole(unitId, role);
    }

    @DELETE
    @Path("{ticket}/{uid}/role/{role}")
    public Response removeRole(@PathParam("ticket") String ticket, @PathParam("uid") short unitId,
            @PathParam("role") String role) {
        LOG.log(Level.INFO, "removeRole unitId={0} role={1}", new Object[]{unitId, role});
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }
        if (!AccessControl.isSuperOrAdminWith(session, role)) {
            LOG.log(Level.WARNING, "illegal removeRole {0} with {1} as {2}", new Object[]{unitId, role, session});
            return Response.status(FORBIDDEN).build();
        }
        return adminUnitService.removeRole(unitId, role);
    }

    /**
     * Creates a unit from form fields, for superadmin sessions only. id_unit is a primitive short,
     * so a missing field arrives as 0, while the boxed fields arrive as null when absent and are
     * passed on unchanged.
     */
    @POST
    @Path("{ticket}")
    public Response addUnit(@PathParam("ticket") String ticket,
            @FormParam("id_unit") short id,
            @FormParam("serial_num") BigInteger serialNum,
            @FormParam("cfg_value") Integer cfgValue,
            @FormParam("pin") Integer pin,
            @FormParam("gps_x") Double gpsX,
            @FormParam("gps_y") Double gpsY,
            @FormParam("to_be_deployed") Boolean to_be_deployed,
            @FormParam("description") String description,
            @FormParam("comment") String comment) {
        LOG.log(Level.INFO, "addunit id={0} serial={1} cfg={2} pin={3} tbd={4} descr={5} comment={6}",
                new Object[]{id, serialNum, cfgValue, pin, to_be_deployed, description, comment});
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }
        if (!AccessControl.isSuperAdmin(session)) {
            LOG.log(Level.WARNING, "illegal addUnit {0} with {1}", new Object[]{id, session});
            return Response.status(FORBIDDEN).build();
        }
        return adminUnitService.addUnit(id, serialNum, cfgValue, pin, gpsX, gpsY,
                to_be_deployed, description, comment);
    }

    /**
     * Changes the unit named in the path under the same superadmin-only rule and argument order as
     * addUnit. The only difference is that the id comes from the path instead of the form.
     */
    @PUT
    @Path("{ticket}/{id_unit}")
    public Response putUnit(@PathParam("ticket") String ticket,
            @PathParam("id_unit") short id,
            @FormParam("serial_num") BigInteger serialNum,
            @FormParam("cfg_value") Integer cfgValue,
            @FormParam("pin") Integer pin,
            @FormParam("gps_x") Double gpsX,
            @FormParam("gps_y") Double gpsY,
            @FormParam("to_be_deployed") Boolean to_be_deployed,
            @FormParam("description") String description,
            @FormParam("comment") String comment) {
        LOG.log(Level.INFO, "putUnit id={0} serial={1} cfg={2} pin={3} tbd={4} descr={5} comment={6}",
                new Object[]{id, serialNum, cfgValue, pin, to_be_deployed, description, comment});
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }
        if (!AccessControl.isSuperAdmin(session)) {
            LOG.log(Level.WARNING, "illegal putUnit {0} with {1}", new Object[]{id, session});
            return Response.status(FORBIDDEN).build();
        }
        return adminUnitService.putUnit(id, serialNum, cfgValue, pin, gpsX, gpsY,
                to_be_deployed, description, comment);
    }
    /**
     * Returns the unit catalogue as XML or JSON, narrowed by the optional filter query value,
     * which is null when absent.
     */
    @GET
    @Path("{ticket}")
    @Produces({APPLICATION_XML, APPLICATION_JSON})
    public Response getUnits(@PathParam("ticket") String ticket, @QueryParam("filter") String filter) {
        LOG.log(Level.INFO, "getUnits {0}", filter);
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }

        // The category string decides the service call. For example, a session whose category is
        // role:admin with user id 7 gets getUnits(filter, 7), a superadmin gets getUnits(filter)
        // with no user, and any other string ends in 403.
        switch (AccessControl.getCategory(session)) {
            case "role:superadmin":
                // The list is wrapped in GenericEntityImpl so its element type survives erasure
                // and a writer for List<CurrentUnitCatalogueNoJpa> can be chosen.
                return Response.ok().entity(new GenericEntityImpl(adminUnitService.getUnits(filter))).build();
            case "role:admin":
                return Response.ok().entity(new GenericEntityImpl(adminUnitService.getUnits(filter, session.getIdUser()))).build();
            default:
                LOG.log(Level.WARNING, "illegal getUnit {0} with {1}", new Object[]{filter, session});
                return Response.status(FORBIDDEN).build();
        }
    }

    /**
     * Only a superadmin may delete a unit, and the service builds the Response.
     */
    @DELETE
    @Path("{ticket}/{id_unit}")
    @Produces({APPLICATION_XML, APPLICATION_JSON})
    public Response deleteUnit(@PathParam("ticket") String ticket, @PathParam("id_unit") short id) {
        LOG.log(Level.INFO, "deleteUnit {0}", id);
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }

        if (!AccessControl.isSuperAdmin(session)) {
            LOG.log(Level.WARNING, "illegal deleteUnit {0} with {1}", new Object[]{id, session});
            return Response.status(FORBIDDEN).build();
        }
        return adminUnitService.deleteUnit(id);
    }

    /**
     * A superadmin passes null as the user id to getUnit, while an admin passes its own id; the
     * result becomes the 200 entity.
     */
    @GET
    @Path("{ticket}/{id_unit}")
    @Produces({APPLICATION_XML, APPLICATION_JSON})
    public Response getUnit(@PathParam("ticket") String ticket,
            @PathParam("id_unit") short id) {
        LOG.log(Level.INFO, "getUnit {0}", id);
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }

        switch (AccessControl.getCategory(session)) {
            case "role:superadmin":
                return Response.ok().entity(adminUnitService.getUnit(id, null)).build();
            case "role:admin":
                return Response.ok().entity(adminUnitService.getUnit(id, session.getIdUser())).build();
            default:
                LOG.log(Level.WARNING, "illegal getUnit {0} with {1}", new Object[]{id, session});
                return Response.status(FORBIDDEN).build();
        }
    }

    /**
     * Fetches the unit the same way as getUnit but returns only its current status object as the
     * entity.
     */
    @GET
    @Path("{ticket}/{id_unit}/status")
    @Produces({APPLICATION_XML, APPLICATION_JSON})
    public Response getUnitStatus(@PathParam("ticket") String ticket,
            @PathParam("id_unit") short id) {
        LOG.log(Level.INFO, "getUnitStatus {0}", id);
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }

        switch (AccessControl.getCategory(session)) {
            case "role:superadmin":
                return Response.ok().entity(adminUnitService.getUnit(id, null).getCurrentUnitStatus()).build();
            case "role:admin":
                return Response.ok().entity(adminUnitService.getUnit(id, session.getIdUser()).getCurrentUnitStatus()).build();
            default:
                LOG.log(Level.WARNING, "illegal getUnit {0} with {1}", new Object[]{id, session});
                return Response.status(FORBIDDEN).build();
        }
    }

    /**
     * Hands the two masks to the service and returns the unit's current status from the object the
     * service gives back. Both masks are primitive ints, so a mask left out of the form arrives as
     * 0.
     */
    @PUT
    @Path("{ticket}/{id_unit}/status")
    @Produces({APPLICATION_XML, APPLICATION_JSON})
    public Response updateUnitStatus(@PathParam("ticket") String ticket,
            @PathParam("id_unit") short id,
            @FormParam("set_mask") int set_mask,
            @FormParam("unset_mask") int unset_mask) {
        LOG.log(Level.INFO, "updateUnitStatus {0}", id);
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }

        switch (AccessControl.getCategory(session)) {
            case "role:superadmin":
                return Response.ok().entity(adminUnitService.updateUnitStatus(id, null, set_mask, unset_mask).getCurrentUnitStatus()).build();
            case "role:admin":
                return Response.ok().entity(adminUnitService.updateUnitStatus(id, session.getIdUser(), set_mask, unset_mask).getCurrentUnitStatus()).build();
            default:
                LOG.log(Level.WARNING, "illegal getUnit {0} with {1}", new Object[]{id, session});
                return Response.status(FORBIDDEN).build();
        }
    }

    /**
     * Subclassing GenericEntity records List<CurrentUnitCatalogueNoJpa> as the generic superclass
     * type, which a plain List entity would lose to erasure.
     */
    private static class GenericEntityImpl extends GenericEntity<List<CurrentUnitCatalogueNoJpa>> {

        public GenericEntityImpl(List<CurrentUnitCatalogueNoJpa> entity) {
            super(entity);
        }

    }
}
