/*
 * Exposes REST endpoints under api/cloak/user for managing users, their roles, passwords,
 * descriptions and usernames. Most methods take a login ticket and resolve it through
 * apiService.check, answering 410 Gone when no session comes back. They then check the session
 * with AccessControl, answering 403 Forbidden when it is refused, and hand the work to
 * adminUserService. Where both admins and superadmins are allowed, the method switches on the
 * session's category and passes the admin's user id to a separate service overload, while
 * superadmin calls use the overload without it. The regenerate and commit endpoints take no ticket
 * and call the service directly.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.UserInstance;
import cyvalio.sensnet.api.entity.db.LoginSession;
import cyvalio.sensnet.security.AccessControl;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.PermitAll;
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

@Path("api/cloak/user")
@Stateless
@PermitAll
@RunAs("root")
public class CloakUserService {
    private static final Logger LOG = Logger.getLogger(CloakUserService.class.getName());

    @EJB
    private AdminUserService adminUserService;
    @EJB
    private ApiService apiService;

    /**
     * Returns the named user's roles to superadmin and admin sessions, wrapped in a 200 OK here
     * rather than by the service.
     */
    @GET
    @Path("{ticket}/{username}/role")
    public Response getRoles(@PathParam("ticket") String ticket, @PathParam("username") String username) {
        LOG.log(Level.INFO, "getRoles user={0}", username);
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }
        if (!AccessControl.isSuperOrAdmin(session)) {
            LOG.log(Level.WARNING, "illegal getRoles {0} with {1}", new Object[]{username, session});
            return Response.status(FORBIDDEN).build();
        }
        return Response.ok().entity(adminUserService.getRoles(username)).build();
    }

    /**
     * As with units, the role being granted goes to isSuperOrAdminWith with the session, so the
     * outcome can depend on that role.
     */
    @POST
    @Path("{ticket}/{username}/role")
    public Response addRole(@PathParam("ticket") String ticket, @PathParam("username") String username,
            @FormParam("role") String role) {
        LOG.log(Level.INFO, "addRole resource={0} role={1}", new Object[]{username, role});
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }
        if (!AccessControl.isSuperOrAdminWith(session, role)) {
            LOG.log(Level.WARNING, "illegal addRole {0} with {1} as {2}", new Object[]{username, role, session});
            return Response.status(FORBIDDEN).build();
        }
        return adminUserService.addRole(username, role);
    }

    /**
     * Removal uses a stricter check than addRole: only a superadmin session passes, whatever the
     * role.
     */
    @DELETE
    @Path("{ticket}/{username}/role/{role}")
    public Response removeRole(@PathParam("ticket") String ticket, @PathParam("username") String username,
            @PathParam("role") String role) {
        LOG.log(Level.INFO, "removeRole resource={0} role={1}", new Object[]{username, role});
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }

        if (!AccessControl.isSuperAdmin(session)) {
            LOG.log(Level.WARNING, "illegal deleteRole {0} with {1}", new Object[]{username, session});
            return Response.status(FORBIDDEN).build();
        }
        return adminUserService.removeRole(username, role);
    }

    /**
     * Creates a user for superadmin or admin sessions. The log line records username and
     * description but not the password.
     */
    @POST
    @Path("{ticket}")
    public Response addUser(@PathParam("ticket") String ticket,
            @FormParam("username") String username,
            @FormParam("password") String password,
            @FormParam("description") String description) throws IOException, NoSuchAlgorithmException {
        LOG.log(Level.INFO, "addUser {0} {1}", new Object[]{username, description});
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }
        if (!AccessControl.isSuperOrAdmin(session)) {
            LOG.log(Level.WARNING, "illegal addUser {0} with {1}", new Object[]{username, session});
            return Response.status(FORBIDDEN).build();
        }
        return adminUserService.addUser(username, password, description);
    }

    /**
     * Neither this method nor commitPassword looks at a ticket or session. The username and url go
     * straight to adminUserService, which builds the Response.
     */
    @PUT
    @Path("{username}/regenerate")
    public Response regeneratePassword(@PathParam("username") String username, @FormParam("url") String url) {
        return adminUserService.regeneratePassword(username, url);
    }

    /**
     * The login_token path segment, not a ticket, identifies this request; it and the new password
     * are passed on unchanged.
     */
    @PUT
    @Path("commit/{login_token}")
    public Response commitPassword(@PathParam("login_token") String login_token,
            @FormParam("password") String password) throws NoSuchAlgorithmException {
        return adminUserService.commitPassword(login_token, password);
    }

    /**
     * Unlike the other ticket methods, this one writes no INFO log line, so neither password
     * reaches the log.
     */
    @PUT
    @Path("{ticket}/{username}/password")
    public Response putPassword(@PathParam("ticket") String ticket,
            @PathParam("username") String username,
            @FormParam("oldpassword") String oldpassword,
            @FormParam("password") String password) throws IOException, NoSuchAlgorithmException {
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }
        // A superadmin may set any user's password and may omit oldpassword. Any other session may
        // change only its own password and must send oldpassword. For example, bob changing bob
        // with oldpassword passes, bob changing alice gets 403, and bob without oldpassword also
        // gets 403.
        if (!AccessControl.isSuperAdmin(session)) {
            if (!session.getUsername().equals(username)) {
                LOG.log(Level.WARNING, "illegal putPassword {0} with {1}", new Object[]{username, session});
                return Response.status(FORBIDDEN).build();
            } else if (oldpassword == null) {
                return Response.status(FORBIDDEN).build();
            }
        }
        // oldpassword reaches the service as null when a superadmin leaves it out.
        return adminUserService.putPassword(username, oldpassword, password);
    }

    @PUT
    @Path("{ticket}/{username}/description")
    public Response putDescription(@PathParam("ticket") String ticket,
            @PathParam("username") String username,
            @FormParam("description") String description) throws IOException, NoSuchAlgorithmException {
        LOG.log(Level.INFO, "putDescription {0} description={1}", new Object[]{username, description});
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }
        // A superadmin edits any user's description, an admin's call carries its user id to the
        // other service overload, and other categories are refused.
        switch (AccessControl.getCategory(session)) {
            case "role:superadmin":
                return adminUserService.putDescription(username, description);
            case "role:admin":
                return adminUserService.putDescription(username, description, session.getIdUser());
            default:
                LOG.log(Level.WARNING, "illegal putDescription {0} with {1}", new Object[]{username, session});
                return Response.status(FORBIDDEN).build();
        }
    }

    @PUT
    @Path("{ticket}/{username}/username")
    public Response putUsername(@PathParam("ticket") String ticket,
            @PathParam("username") String username,
            @FormParam("newusername") String newusername) throws IOException, NoSuchAlgorithmException {
        LOG.log(Level.INFO, "putUsername {0} description={1}", new Object[]{username, newusername});
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }
        // Renaming has three cases. A superadmin renames anyone. An admin renaming itself uses the
        // same overload as a superadmin, while renaming someone else also passes its user id. Any
        // other session may rename only its own username and otherwise gets 403.
        switch (AccessControl.getCategory(session)) {
            case "role:superadmin":
                return adminUserService.putUsername(username, newusername);
            case "role:admin":
                if(session.getUsername().equals(username)) return adminUserService.putUsername(username, newusername);
                return adminUserService.putUsername(username, newusername, session.getIdUser());
            default:
                if(!session.getUsername().equals(username)){
                    LOG.log(Level.WARNING, "illegal putUsername {0} with {1}", new Object[]{username, session});
                    return Response.status(FORBIDDEN).build();
                }
                return adminUserService.putUsername(username, newusername);
        }
    }

    @GET
    @Path("{ticket}")
    @Produces({APPLICATION_XML, APPLICATION_JSON})
    public Response getUsers(@PathParam("ticket") String ticket, @QueryParam("filter") String filter) {
        LOG.log(Level.INFO, "getUsers {0}", filter);
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }
        // Uses the same category switch as getUnits, and the list is wrapped so the XML or JSON
        // writer sees List<UserInstance>.
        switch (AccessControl.getCategory(session)) {
            case "role:superadmin":
                return Response.ok().entity(new GenericEntityImpl(adminUserService.getUsers(filter))).build();
            case "role:admin":
                return Response.ok().entity(new GenericEntityImpl(adminUserService.getUsers(filter, session.getIdUser()))).build();
            default:
                LOG.log(Level.WARNING, "illegal getUsers {0} with {1}", new Object[]{filter, session});
                return Response.status(FORBIDDEN).build();
        }
    }

    @DELETE
    @Path("{ticket}/{username}")
    @Produces({APPLICATION_XML, APPLICATION_JSON})
    public Response deleteUser(@PathParam("ticket") String ticket, @PathParam("username") String username) {
        LOG.log(Level.INFO, "deleteUser {0}", username);
        // check authorization
        final LoginSession session = apiService.check(ticket);
        if (session == null) {
            LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
            return Response.status(GONE).build();
        }
        // The superadmin overload takes only the username, and the admin overload adds the
        // caller's user id.
        switch (AccessControl.getCategory(session)) {
            case "role:superadmin":
                return adminUserService.deleteUser(username);
            case "role:admin":
                return adminUserService.deleteUser(username, session.getIdUser());
            default:
                LOG.log(Level.WARNING, "illegal deleteUser {0} with {1}", new Object[]{username, session});
                return Response.status(FORBIDDEN).build();
        }
    }

    /**
     * Keeps the element type UserInstance of the returned list visible at runtime through the
     * generic superclass, which a plain List entity would lose to erasure.
     */
    private static class GenericEntityImpl extends GenericEntity<List<UserInstance>> {

        public GenericEntityImpl(List<UserInstance> entity) {
            super(entity);
        }

    }
}
