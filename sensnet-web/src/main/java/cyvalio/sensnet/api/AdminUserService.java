/*
 * Serves HTTP endpoints under admin/user that list, create, delete and rename user records, change
 * their descriptions and passwords, and assign roles to them. Most handlers look the user up
 * through the user facade and answer 401 when the lookup yields null. Each handler that changes
 * something then calls edit, create or remove, and flushes so the write reaches the database
 * before the response is built. Role endpoints resolve the role through the role facade first and
 * answer 404 for an unknown role. Password reset takes two calls: regeneratePassword stores a
 * random token with its creation time and may mail it, and commitPassword later accepts that token
 * once, within an hour, to set the new password.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.RoleInstance;
import cyvalio.sensnet.api.entity.UserInstance;
import cyvalio.sensnet.api.entity.db.RoleTable;
import cyvalio.sensnet.api.entity.db.UserTable;
import cyvalio.sensnet.api.session.RoleTableFacade;
import cyvalio.sensnet.api.session.UserTableFacade;
import cyvalio.sensnet.process.EmailSessionBean;
import cyvalio.sensnet.util.Conversion;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("admin/user")
@Stateless
@DeclareRoles({"root", "watch"})
public class AdminUserService {

    private static final Logger LOG = Logger.getLogger(AdminUserService.class.getName());

    // Used only by regeneratePassword, to mail the reset token.
    @Inject
    private EmailSessionBean emailSession;

    // Every read and write of user records in this class goes through this facade, and each change
    // is followed by flush.
    @EJB
    private UserTableFacade ejbUserTable;

    @EJB
    private RoleTableFacade ejbRoleTable;


    @RolesAllowed("root")
    @GET
    @Path("{username}/role")
    public RoleInstance[] getRoles(@PathParam("username") String username) {

        LOG.log(Level.INFO, "getRoles user={0}", username);

        // The user is fetched before its roles are read; an unknown user answers 401.
        UserTable user = ejbUserTable.findIdentity(username);
        if (user == null) {
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
        Collection<RoleTable> list = user.getRoleTableCollection();

        // A null role collection yields a null body rather than an empty array.
        if (list == null) {
            return null;
        }

        // The array is sized from the collection and filled in its iteration order, each RoleTable
        // converted by DataConversion.move; i holds the next free slot.
        int i = 0;
        RoleInstance[] result = new RoleInstance[list.size()];
        for (RoleTable t : list) {
            result[i++] = DataConversion.move(t);
        }

        return result;
    }


    @RolesAllowed("root")
    @POST
    @Path("{username}/role")
    public Response addRole(@PathParam("username") String username, @FormParam("role") String role) {

        LOG.log(Level.INFO, "addRole resource={0} role={1}", new Object[]{username, role});

        // The role is resolved before the user, so a request naming both an unknown role and an
        // unknown user answers 404, not 401.
        RoleTable r = ejbRoleTable.find(role);

        if (r == null) {
            LOG.log(Level.WARNING, "role={0} is unknown, will not be assigned", role);
            return Response.status(Response.Status.NOT_FOUND).entity("role is unknown, define it first").build();
        }

        UserTable user = ejbUserTable.findIdentity(username);
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // A duplicate assignment is refused with 409 instead of putting the same role into the
        // collection twice.
        if (user.getRoleTableCollection().contains(r)) {
            LOG.log(Level.WARNING, "user={0} and role={1} are already assigned", new Object[]{username, role});
            return Response.status(Response.Status.CONFLICT).entity("role is already assigned").build();
        }

        // edit and flush run only when add reports a change; the body reports the outcome as
        // "add=true" or "add=false".
        boolean result = user.getRoleTableCollection().add(r);
        if (result) {
            ejbUserTable.edit(user);
            ejbUserTable.flush();
        }

        return Response.ok("add=" + result).build();
    }


    @RolesAllowed("root")
    @DELETE
    @Path("{username}/role/{role}")
    public Response removeRole(@PathParam("username") String username, @PathParam("role") String role) {

        LOG.log(Level.INFO, "removeRole resource={0} role={1}", new Object[]{username, role});

        // The order of lookups matches addRole: an unknown role answers 404 even when the user is
        // unknown too.
        RoleTable r = ejbRoleTable.find(role);

        if (r == null) {
            LOG.log(Level.WARNING, "role={0} is unknown, will not be assigned", role);
            return Response.status(Response.Status.NOT_FOUND).entity("role is unknown, define it first").build();
        }

        UserTable user = ejbUserTable.findIdentity(username);
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
        // The && short-circuits, so remove is attempted only for an assigned role; a role the user
        // lacks gives 200 with "remove=false" and no write.
        boolean result = user.getRoleTableCollection().contains(r) && user.getRoleTableCollection().remove(r);
        if (result) {
            ejbUserTable.edit(user);
            ejbUserTable.flush();
        }

        return Response.ok("remove=" + result).build();
    }


    @RolesAllowed("root")
    @POST
    public Response addUser(@FormParam("username") String username,
                            @FormParam("password") String password,
                            @FormParam("description") String description)
            throws IOException, NoSuchAlgorithmException {

        // Without a password field the stored value is the literal "none"; otherwise username and
        // password go into Conversion.encodePassword together, so the stored value depends on
        // both.
        password = (password == null) ? "none" : Conversion.encodePassword(username, password);

        LOG.log(Level.INFO, "addUser {0} {1}", new Object[]{username, description});

        UserTable user = new UserTable();
        user.setUsername(username);
        user.setPassword(password);
        user.setDescription(description);
        // The new user starts with an empty, modifiable role list, so addRole can call contains
        // and add on it directly.
        user.setRoleTableCollection(new ArrayList<RoleTable>());

        // Flushing inside the try makes insert failures appear here, where any Throwable becomes a
        // 500, instead of at transaction commit; it also runs the insert before getIdUser is read
        // for the plain-text body.
        try {
            ejbUserTable.create(user);
            ejbUserTable.flush();
            return Response.ok(user.getIdUser(), MediaType.TEXT_PLAIN).build();
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "addUser", ex);
            return Response.serverError().build();
        }
    }


    /**
     * Two sub-sequent interactions, the 1st by administrator, the 2nd by user
     * 1st interaction initializes the user's login token with random string (nonce)
     * nonce is then sent by email to user
     * user receival of email actually verifies the alleged email address ownership
     * 2nd interaction can then be completely authorized by nonce, assuming valid one has been sent backs
     * registered email address ownership pre-authorises the change
     */
    @RolesAllowed("root")
    @PUT
    @Path("{username}/regenerate")
    public Response regeneratePassword(@PathParam("username") String username, @FormParam("url") String url) {

        LOG.log(Level.INFO, "regeneratePassword {0} url={1}", new Object[]{username, url});

        UserTable user = ejbUserTable.findIdentity(username);
        if (user == null) {
            LOG.log(Level.WARNING, "regeneratePassword {0} user not found", username);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // A random UUID string becomes the token and replaces any earlier token on the user
        // record.
        String login_token = UUID.randomUUID().toString();

        user.setLoginToken(login_token);
        user.setLoginTokenCreated(new Date());
        // Clearing the accepted time lets commitPassword take the new token once, since it refuses
        // a token that already has an accepted time.
        user.setLoginTokenAccepted(null);
        ejbUserTable.edit(user);
        ejbUserTable.flush();

        LOG.log(Level.INFO, "regeneratePassword {0} created={1}", new Object[]{username, user.getLoginTokenCreated()});

        // Mail goes out only when the username contains '@', because the username is then used as
        // the recipient; otherwise the token is stored, a warning is logged and the call still
        // answers 200.
        if (username.indexOf('@') < 0) {
            LOG.log(Level.WARNING, "regeneratePassword {0} will not sent email - username is not an email", username);
        } else {
            // The link is url followed directly by the token with no separator, so url must
            // already end with the prefix the token needs.
            emailSession.sendMail(username, "Nové heslo",
                    "Kliknutím na následující odkaz si nastavíte své nové heslo\n\n"+ url + login_token, "UTF-8");
        }

        return Response.ok().build();
    }


    @RolesAllowed("root")
    @PUT
    @Path("commit/{login_token}")
    public Response commitPassword(@PathParam("login_token")String login_token, @FormParam("password")String password)
	throws NoSuchAlgorithmException {

        LOG.log(Level.INFO, "commitPassword {0}", login_token);

        UserTable user = ejbUserTable.findIdentityByLoginToken(login_token);
        if (user == null) {
            LOG.log(Level.WARNING, "commitPassword {0} unknown token", login_token);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        LOG.log(Level.INFO, "commitPassword {0} implies user {1}", new Object[] { login_token, user });

        // After its first successful use a token carries an accepted time, so a second commit with
        // the same token answers 410.
        if (user.getLoginTokenAccepted() != null) {
            LOG.log(Level.WARNING, "commitPassword {0} already accepted at {1}", new Object[] { login_token, user.getLoginTokenAccepted() });
            return Response.status(Response.Status.GONE).build();
        }

        // The barrier is now minus 3,600,000 ms (60 * 60 * 1000), one hour; a token created 61
        // minutes ago falls before it and answers 410, one created 59 minutes ago passes.
        Date barrier = new Date(System.currentTimeMillis() - 60 * 60 * 1000);
        if (user.getLoginTokenCreated().before(barrier)) {
            LOG.log(Level.WARNING, "commitPassword {0} already expired, was created at {1}, barrier={2}", new Object[] { login_token, user.getLoginTokenCreated(), barrier });
            return Response.status(Response.Status.GONE).build();
        }

        // The accepted time is set in the same edit as the new password, so the one flush below
        // writes both.
        user.setLoginTokenAccepted(new Date());

        // The stored username is combined with the password, the same pairing addUser and
        // putPassword pass to encodePassword.
        user.setPassword(Conversion.encodePassword(user.getUsername(), password));
        ejbUserTable.edit(user);
        ejbUserTable.flush();

        LOG.log(Level.INFO, "commitPassword {0} user={1} accepted={2}", new Object[] { login_token, user.getUsername(), user.getLoginTokenAccepted() });

        return Response.ok().build();
    }


    @RolesAllowed("root")
    @PUT
    @Path("{username}/password")
    public Response putPassword(@PathParam("username") String username,
                                @FormParam("oldpassword") String oldpassword,
                                @FormParam("password") String password)
            throws IOException, NoSuchAlgorithmException {

        LOG.log(Level.INFO, "putPassword {0}", username);

        // Without oldpassword the user is looked up by name alone; with it, the lookup also
        // receives the old password encoded the same way, and a null result answers 401.
        UserTable user = (oldpassword == null) ?
                ejbUserTable.findIdentity(username) :
                ejbUserTable.findIdentity(username, Conversion.encodePassword(username, oldpassword));

        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        user.setPassword(Conversion.encodePassword(username, password));
        ejbUserTable.edit(user);
        ejbUserTable.flush();

        return Response.ok().build();
    }


    @RolesAllowed("root")
    @PUT
    @Path("{username}/description")
    public Response putDescription(@PathParam("username") String username,
                                   @FormParam("description") String description)
            throws IOException, NoSuchAlgorithmException {

        LOG.log(Level.INFO, "putDescription {0} description={1}", new Object[]{username, description});

        UserTable user = ejbUserTable.findIdentity(username);
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        user.setDescription(description);
        ejbUserTable.edit(user);
        ejbUserTable.flush();

        return Response.ok().build();
    }


    // This overload and the other admin_id overloads have no HTTP method annotation, so they are
    // reached only as bean calls from Java code; they differ from their REST twins only in passing
    // admin_id to the facade.
    @RolesAllowed("root")
    public Response putDescription(String username, String description, int admin_id) throws IOException, NoSuchAlgorithmException {

        LOG.log(Level.INFO, "putDescription {0} description={1} admin_id={2}", new Object[]{username, description, admin_id});

        UserTable user = ejbUserTable.findIdentity(username, admin_id);
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        user.setDescription(description);
        ejbUserTable.edit(user);
        ejbUserTable.flush();

        return Response.ok().build();
    }


    @RolesAllowed("root")
    @PUT
    @Path("{username}/username")
    public Response putUsername(@PathParam("username") String username,
                                @FormParam("newusername") String newusername)
            throws IOException, NoSuchAlgorithmException {

        LOG.log(Level.INFO, "putUsername {0} newusername={1}", new Object[]{username, newusername});

        UserTable user = ejbUserTable.findIdentity(username);
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        user.setUsername(newusername);
        ejbUserTable.edit(user);
        ejbUserTable.flush();

        return Response.ok().build();
    }


    @RolesAllowed("root")
    public Response putUsername(String username, String newusername, int admin_id) throws IOException, NoSuchAlgorithmException {

        LOG.log(Level.INFO, "putUsername {0} newusername={1} admin_id={2}", new Object[]{username, newusername, admin_id});

        UserTable user = ejbUserTable.findIdentity(username, admin_id);
        if (user == null) {
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        user.setUsername(newusername);
        ejbUserTable.edit(user);
        ejbUserTable.flush();

        return Response.ok().build();
    }


    @RolesAllowed("root")
    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public List<UserInstance> getUsers(@QueryParam("filter") String filter) {

        LOG.log(Level.INFO, "getUsers {0}", filter);

        // A null filter lists every user through findAll(); any other value, an empty string
        // included, goes to findAll(filter).
        if (filter == null) {
            List<UserInstance> result = new ArrayList<>();
            for (UserTable user : ejbUserTable.findAll()) {
                result.add(DataConversion.move(user));
            }
            return result;
        } else {
            List<UserInstance> result = new ArrayList<>();
            for (UserTable user : ejbUserTable.findAll(filter)) {
                result.add(DataConversion.move(user));
            }
            return result;
        }
    }


    @RolesAllowed("root")
    public List<UserInstance> getUsers(String filter, int admin_id) {

        LOG.log(Level.INFO, "getUsers {0} admin_id={1}", new Object[]{filter, admin_id});

        // Same split as the REST getUsers, with admin_id passed to both facade queries.
        if (filter == null) {
            List<UserInstance> result = new ArrayList<>();
            for (UserTable user : ejbUserTable.findAll(admin_id)) {
                result.add(DataConversion.move(user));
            }
            return result;
        } else {
            List<UserInstance> result = new ArrayList<>();
            for (UserTable user : ejbUserTable.findAll(filter, admin_id)) {
                result.add(DataConversion.move(user));
            }
            return result;
        }
    }


    @RolesAllowed("root")
    @DELETE
    @Path("{username}")
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Response deleteUser(@PathParam("username") String username) {

        LOG.log(Level.INFO, "deleteUser {0}", username);

        UserTable user = ejbUserTable.findIdentity(username);
        // An unknown username answers 401, the status the other handlers here use for a missing
        // user, rather than 404.
        if (user != null) {
            LOG.log(Level.INFO, "found {0}", user);
            ejbUserTable.remove(user);
            ejbUserTable.flush();
            return Response.ok().build();
        } else {
            LOG.log(Level.INFO, "not found {0}", username);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }


    @RolesAllowed("root")
    public Response deleteUser(String username, int admin_id) {

        LOG.log(Level.INFO, "deleteUser {0} admin_id={1}", new Object[]{username, admin_id});

        UserTable user = ejbUserTable.findIdentity(username, admin_id);
        if (user != null) {
            LOG.log(Level.INFO, "found {0}", user);
            ejbUserTable.remove(user);
            ejbUserTable.flush();
            return Response.ok().build();
        } else {
            LOG.log(Level.INFO, "not found {0}", username);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }
    }
}
