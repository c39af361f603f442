/*
 * Wraps one administrative REST service behind typed Java calls for users, roles, sensors, units,
 * data resources, firmware patches and unit topology. The constructor builds a single JAX-RS
 * client with TLS, JSON and multipart support and HTTP Basic credentials, then fixes a base target
 * that every method extends with its own path. Create calls POST a form and read the new key from
 * the JSON reply, update and delete calls report whether the status was 2xx, and list calls decode
 * JSON arrays. Call close when done, since the shared client holds the connections.
 */
package cyvalio.sensnet.cli;

import cyvalio.sensnet.api.entity.RoleInstance;
import cyvalio.sensnet.api.entity.UserInstance;
import cyvalio.sensnet.api.entity.db.CurrentSensorCatalogueNoJpa;
import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogueNoJpa;
import cyvalio.sensnet.api.entity.db.DataResourceNoJpa;
import cyvalio.sensnet.util.MyMoxyJsonConfig;

import java.io.Closeable;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * Closeable so the CLI can use try-with-resources; every method shares one client and therefore
 * one connection pool and credential set.
 */
public class RestAdmin implements Closeable {

    /**
     * Base URI target; WebTarget is immutable, so each path or queryParam call derives a new
     * target and this base never changes between requests.
     */
    private final WebTarget webTarget;
    private final Client client;

    public RestAdmin(String base_uri, String username, String password) {

	// Providers are registered on the client, so every request built from it gets JSON mapping,
	// multipart writing and Basic authentication without per-call setup.
	client = ClientBuilder.newBuilder()
		.sslContext(getSSLContext())
		.register(MyMoxyJsonConfig.class)
		.register(MultiPartFeature.class)
		.register(HttpAuthenticationFeature.basic(username, password))
		.build();

	webTarget = client.target(base_uri);
    }

    /**
     * Sends the new user as a URL-encoded form and reads the JSON reply as an Integer; the typed
     * post throws a ClientErrorException or another WebApplicationException on a non-2xx status
     * instead of returning a value.
     */
    public Integer addUser(String username, String password, String description) throws ClientErrorException {

	Form form = new Form();
	form.param("username", username);
	form.param("password", password);
	form.param("description", description);

	return webTarget.path("user").request(MediaType.APPLICATION_JSON)
		.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE), Integer.class);
    }

    /**
     * Both chpass overloads hit the same path; this one also sends oldpassword, the other omits
     * it. Integer division keeps the status class, so 200 or 204 gives 2 and true, while 401 gives
     * 4 and false; the untyped put does not throw on error statuses.
     */
    public boolean chpass(String username, String oldpassword, String password) throws ClientErrorException {

	Form form = new Form();
	form.param("oldpassword", oldpassword);
	form.param("password", password);

	return webTarget.path("user/" + username + "/password")
		.request(MediaType.APPLICATION_JSON)
		.put(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))
		.getStatus() / 100 == 2;
    }

    /**
     * Same request as the three-argument form but without an oldpassword field, leaving the server
     * to decide whether that is allowed.
     */
    public boolean chpass(String username, String password) throws ClientErrorException {

	Form form = new Form();
	form.param("password", password);

	return webTarget.path("user/" + username + "/password")
		.request(MediaType.APPLICATION_JSON)
		.put(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))
		.getStatus() / 100 == 2;
    }

    /**
     * Replaces only the description sub-resource of the user; false means any non-2xx status.
     */
    public boolean chudes(String username, String description) throws ClientErrorException {

	Form form = new Form();
	form.param("description", description);

	return webTarget.path("user/" + username + "/description")
		.request(MediaType.APPLICATION_JSON)
		.put(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))
		.getStatus() / 100 == 2;
    }

    /**
     * A null filter makes queryParam drop the parameter, so the request carries no filter at all.
     */
    public UserInstance[] getUsers(String filter) throws ClientErrorException {

	return webTarget.path("user").queryParam("filter", filter)
		.request(MediaType.APPLICATION_JSON)
		.get(UserInstance[].class);
    }

    /**
     * No Accept type is set because only the status code is read.
     */
    public boolean deleteUser(String username) throws ClientErrorException {
	return webTarget.path("user/" + username).request().delete().getStatus() / 100 == 2;
    }

    /**
     * Unlike addUser the reply is decoded as a String rather than a numeric key.
     */
    public String addRole(String name, String description) throws ClientErrorException {

	Form form = new Form();
	form.param("name", name);
	form.param("description", description);

	return webTarget.path("role").request(MediaType.APPLICATION_JSON)
		.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE), String.class);
    }

    /**
     * The role name goes in the path and only the description in the form, so a role cannot be
     * renamed here.
     */
    public boolean putRole(String name, String description) throws ClientErrorException {

	Form form = new Form();
	form.param("description", description);

	return webTarget.path("role/" + name + "/description")
		.request(MediaType.APPLICATION_JSON)
		.put(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))
		.getStatus() / 100 == 2;
    }

    /**
     * Same null-filter behaviour as getUsers: a null filter sends no filter parameter.
     */
    public RoleInstance[] getRoles(String filter) throws ClientErrorException {

	return webTarget.path("role").queryParam("filter", filter)
		.request(MediaType.APPLICATION_JSON)
		.get(RoleInstance[].class);
    }

    public boolean deleteRole(String role) throws ClientErrorException {
	return webTarget.path("role/" + role).request().delete().getStatus() / 100 == 2;
    }

    /**
     * Numbers are sent as decimal text, e.g. id 7 and res 3 become id_sensor=7 and id_resource=3;
     * the reply is decoded as a Short.
     */
    public Short addSensor(short id, int res, String description) throws ClientErrorException {

	Form form = new Form();
	form.param("id_sensor", Short.toString(id));
	form.param("id_resource", Integer.toString(res));
	form.param("description", description);
	return webTarget.path("sensor").request(MediaType.APPLICATION_JSON)
		.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE), Short.class);
    }

    /**
     * A null res leaves id_resource out of the form entirely, so only the description is sent; a
     * non-null res is sent too.
     */
    public boolean putSensor(short id, Integer res, String description) throws ClientErrorException {

	Form form = new Form();
	// Omitting the field rather than sending an empty string lets the server keep the current
	// resource.
	if (res != null) {
	    form.param("id_resource", res.toString());
	}
	form.param("description", description);

	return webTarget.path("sensor/" + id + "/description")
		.request(MediaType.APPLICATION_JSON)
		.put(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))
		.getStatus() / 100 == 2;
    }
    
    /**
     * Returns current catalogue rows; a null filter omits the parameter.
     */
    public CurrentSensorCatalogueNoJpa[] getSensors(String filter) throws ClientErrorException {
        
        return webTarget.path("sensor").queryParam("filter", filter)
		.request(MediaType.APPLICATION_JSON)
		.get(CurrentSensorCatalogueNoJpa[].class);
    }

    public boolean deleteSensor(short id) throws ClientErrorException {
	return webTarget.path("sensor/" + id).request().delete().getStatus() / 100 == 2;
    }

    /**
     * Only id_unit is always sent; each nullable argument becomes a form field only when non-null,
     * e.g. passing just gpsX=1.5 and gpsY=null sends id_unit and gps_x=1.5.
     */
    public Short addUnit(short id, BigInteger serialNum, Integer cfgValue, Integer pin, Double gpsX,
	    Double gpsY, Boolean to_be_deployed, String description, String comment)
	    throws ClientErrorException {

	Form form = new Form();
	form.param("id_unit", Short.toString(id));
	if (serialNum != null) {
	    form.param("serial_num", serialNum.toString());
	}
	if (cfgValue != null) {
	    form.param("cfg_value", Integer.toString(cfgValue));
	}
	if (pin != null) {
	    form.param("pin", Integer.toString(pin));
	}
	if (gpsX != null) {
	    form.param("gps_x", Double.toString(gpsX));
	}
	if (gpsY != null) {
	    form.param("gps_y", Double.toString(gpsY));
	}
	if (to_be_deployed != null) {
	    form.param("to_be_deployed", Boolean.toString(to_be_deployed));
	}
	if (description != null) {
	    form.param("description", description);
	}
	if (comment != null) {
	    form.param("comment", comment);
	}

	return webTarget.path("unit").request(MediaType.APPLICATION_JSON)
		.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE), Short.class);
    }

    /**
     * Builds the same optional-field form as addUnit but PUTs it to unit/{id}; id_unit appears
     * both in the path and in the form. Fields left null are absent from the request.
     */
    public boolean putUnit(short id, BigInteger serialNum, Integer cfgValue, Integer pin, Double gpsX,
	    Double gpsY, Boolean to_be_deployed, String description, String comment)
	    throws ClientErrorException {

	Form form = new Form();
	form.param("id_unit", Short.toString(id));
	if (serialNum != null) {
	    form.param("serial_num", serialNum.toString());
	}
	if (cfgValue != null) {
	    form.param("cfg_value", Integer.toString(cfgValue));
	}
	if (pin != null) {
	    form.param("pin", Integer.toString(pin));
	}
	if (gpsX != null) {
	    form.param("gps_x", Double.toString(gpsX));
	}
	if (gpsY != null) {
	    form.param("gps_y", Double.toString(gpsY));
	}
	if (to_be_deployed != null) {
	    form.param("to_be_deployed", Boolean.toString(to_be_deployed));
	}
	if (description != null) {
	    form.param("description", description);
	}
	if (comment != null) {
	    form.param("comment", comment);
	}

	return webTarget.path("unit/" + id)
		.request(MediaType.APPLICATION_JSON)
		.put(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))
		.getStatus() / 100 == 2;
    }

    /**
     * Null filter means no filter parameter is sent.
     */
    public CurrentUnitCatalogueNoJpa[] getUnits(String filter) throws ClientErrorException {

	return webTarget.path("unit").queryParam("filter", filter)
		.request(MediaType.APPLICATION_JSON)
		.get(CurrentUnitCatalogueNoJpa[].class);
    }

    /**
     * Fetches one unit; an error status such as 404 surfaces as an exception from the typed get
     * rather than a null result.
     */
    public CurrentUnitCatalogueNoJpa getUnit(short id) throws ClientErrorException {

	return webTarget.path("unit/" + id)
		.request(MediaType.APPLICATION_JSON).
		get(CurrentUnitCatalogueNoJpa.class);
    }

    public boolean deleteUnit(short id) throws ClientErrorException {
	return webTarget.path("unit/" + id).request().delete().getStatus() / 100 == 2;
    }

    /**
     * Every argument is sent, so a null units or description becomes a form field the server must
     * handle; mapLayer is sent as true or false.
     */
    public Integer addDataResource(int id, String name, boolean mapLayer, String units,
	    String description) throws ClientErrorException {

	Form form = new Form();
	form.param("id_resource", Integer.toString(id));
	form.param("name", name);
	form.param("map_layer", Boolean.toString(mapLayer));
	form.param("units", units);
	form.param("description", description);

	return webTarget.path("resource").request(MediaType.APPLICATION_JSON)
		.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE), Integer.class);
    }

    /**
     * Same fields as addDataResource except id_resource, which is carried in the path instead.
     */
    public boolean putDataResource(int id, String name, boolean mapLayer, String units,
	    String description) throws ClientErrorException {

	Form form = new Form();
	form.param("name", name);
	form.param("map_layer", Boolean.toString(mapLayer));
	form.param("units", units);
	form.param("description", description);

	return webTarget.path("resource/" + id)
		.request(MediaType.APPLICATION_JSON)
		.put(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))
		.getStatus() / 100 == 2;
    }

    /**
     * Null filter omits the parameter.
     */
    public DataResourceNoJpa[] getDataResources(String filter) throws ClientErrorException {

	return webTarget.path("resource").queryParam("filter", filter)
		.request(MediaType.APPLICATION_JSON)
		.get(DataResourceNoJpa[].class);
    }

    /**
     * Returns true only for a 2xx status.
     */
    public boolean deleteDataResource(int id) throws ClientErrorException {
	return webTarget.path("resource/" + id).request().delete().getStatus() / 100 == 2;
    }

    /**
     * The stream is sent as a text/plain body part and is read while the request body is written,
     * so it cannot be reused for a second call. getMediaType supplies multipart/form-data with the
     * boundary the parts need.
     */
    public Integer addFirmware(String developer, String description, InputStream is) throws ClientErrorException {

	FormDataMultiPart multipart = new FormDataMultiPart();
	multipart.field("developer", developer);
	multipart.field("description", description);
	multipart.field("file", is, MediaType.TEXT_PLAIN_TYPE);

	return webTarget.path("firmware").request(MediaType.APPLICATION_JSON)
		.post(Entity.entity(multipart, multipart.getMediaType()), Integer.class);
    }

    /**
     * Uploads a patch addressed by unit id; compare putPatchOnBoard, which addresses the same kind
     * of upload by serial number.
     */
    public boolean putPatch(short unitId, InputStream is) throws ClientErrorException {

	FormDataMultiPart multipart = new FormDataMultiPart();
	multipart.field("file", is, MediaType.TEXT_PLAIN_TYPE);

	return webTarget.path("unit/" + unitId + "/patch")
		.request(MediaType.APPLICATION_JSON)
		.put(Entity.entity(multipart, multipart.getMediaType()))
		.getStatus() / 100 == 2;
    }

    /**
     * BigInteger is concatenated via toString, so serial 1234 gives firmware/1234/patch.
     */
    public boolean putPatchOnBoard(BigInteger serialNum, InputStream is) throws ClientErrorException {

	FormDataMultiPart multipart = new FormDataMultiPart();
	multipart.field("file", is, MediaType.TEXT_PLAIN_TYPE);

	return webTarget.path("firmware/" + serialNum + "/patch")
		.request(MediaType.APPLICATION_JSON)
		.put(Entity.entity(multipart, multipart.getMediaType()))
		.getStatus() / 100 == 2;
    }

    /**
     * Selects firmware fwId for the board with this serial by PUTting its id as a form field.
     */
    public boolean activateFirmware(BigInteger serialNum, int fwId) throws ClientErrorException {

	Form form = new Form();
	form.param("id", Integer.toString(fwId));

	return webTarget.path("firmware/" + serialNum)
		.request(MediaType.APPLICATION_JSON)
		.put(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))
		.getStatus() / 100 == 2;
    }

    /**
     * A null offset or length is dropped by queryParam, so o and l are sent only when given.
     */
    public InputStream getFirmware(BigInteger serialNum, Integer offset, Integer length) throws ClientErrorException {

	// The typed get throws a WebApplicationException subclass for an error status, so an error
	// body is never returned as firmware.
	// The caller owns the returned stream; closing it releases the underlying connection.
	return webTarget.path("firmware/" + serialNum.toString())
		.queryParam("o", offset)
		.queryParam("l", length)
		.request().get(InputStream.class);
    }

    /**
     * Lists the roles attached to one unit.
     */
    public RoleInstance[] getUnitRoles(short unitId) throws ClientErrorException {
        return webTarget.path("unit/" + unitId + "/role")
		.request(MediaType.APPLICATION_JSON)
		.get(RoleInstance[].class);
    }

    /**
     * POST adds one role link; the result is true on any 2xx status and false otherwise.
     */
    public boolean addUnitRole(short unitId, String role) throws ClientErrorException {

	Form form = new Form();
	form.param("role", role);

	return webTarget.path("unit/" + unitId + "/role")
		.request(MediaType.APPLICATION_JSON)
		.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))
		.getStatus() / 100 == 2;

    }

    /**
     * The role name is a path segment, so removal needs no body.
     */
    public boolean removeUnitRole(short unitId, String role) throws ClientErrorException {

	return webTarget.path("unit/" + unitId + "/role/" + role)
		.request(MediaType.APPLICATION_JSON)
		.delete()
		.getStatus() / 100 == 2;
    }

    /**
     * Lists the roles attached to one data resource.
     */
    public RoleInstance[] getDataResourceRoles(int id) throws ClientErrorException {
        return webTarget.path("resource/" + id + "/role")
		.request(MediaType.APPLICATION_JSON)
		.get(RoleInstance[].class);
    }

    /**
     * Same pattern as addUnitRole against the resource path.
     */
    public boolean addDataResourceRole(int id, String role) throws ClientErrorException {

	Form form = new Form();
	form.param("role", role);

	return webTarget.path("resource/" + id + "/role")
		.request(MediaType.APPLICATION_JSON)
		.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))
		.getStatus() / 100 == 2;

    }

    /**
     * DELETE on the role link; true on 2xx.
     */
    public boolean removeDataResourceRole(int id, String role) throws ClientErrorException {

	return webTarget.path("resource/" + id + "/role/" + role)
		.request(MediaType.APPLICATION_JSON)
		.delete()
		.getStatus() / 100 == 2;
    }

    /**
     * Lists the roles attached to one user.
     */
    public RoleInstance[] getUserRoles(String username) throws ClientErrorException {
        return webTarget.path("user/" + username + "/role")
		.request(MediaType.APPLICATION_JSON)
		.get(RoleInstance[].class);
    }

    /**
     * Same pattern as addUnitRole against the user path.
     */
    public boolean addUserRole(String username, String role) throws ClientErrorException {

	Form form = new Form();
	form.param("role", role);

	return webTarget.path("user/" + username + "/role")
		.request(MediaType.APPLICATION_JSON)
		.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))
		.getStatus() / 100 == 2;

    }

    /**
     * DELETE on the user's role link; true on 2xx.
     */
    public boolean removeUserRole(String username, String role) throws ClientErrorException {

	return webTarget.path("user/" + username + "/role/" + role)
		.request(MediaType.APPLICATION_JSON)
		.delete()
		.getStatus() / 100 == 2;
    }
    
    /**
     * Sets id_master as the master of unit id_unit by PUTting it to topology/{id_unit}.
     */
    public boolean putTopo(short id_unit, short id_master) throws ClientErrorException {

	Form form = new Form();
	form.param("id_master", Short.toString(id_master));

	return webTarget.path("topology/" + id_unit)
		.request(MediaType.APPLICATION_JSON)
		.put(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE))
		.getStatus() / 100 == 2;
    }
    
    /**
     * Removes the topology entry for the unit; the status class alone decides the result.
     */
    public boolean removeTopo(short id_unit) throws ClientErrorException {

	return webTarget.path("topology/" + id_unit)
		.request(MediaType.APPLICATION_JSON)
		.delete()
		.getStatus() / 100 == 2;
    }

    /**
     * Releases the client's resources; per JAX-RS, requests built from a closed client fail with
     * IllegalStateException, so this must be the last call.
     */
    public void close() {
	client.close();
    }

    /**
     * Called once from the constructor before the client is built.
     */
    private SSLContext getSSLContext() {
	SSLContext ctx = null;
	try {
	    // Passing null key and trust managers and a null SecureRandom makes init use the installed
	    // defaults, so no client certificate is configured here.
	    ctx = SSLContext.getInstance("SSL");
	    // default trust managers validate the server certificate chain
	    ctx.init(null, null, null);
	} catch (GeneralSecurityException ex) {
	}
	// The context returned here goes straight into ClientBuilder.sslContext.
	return ctx;
    }
}
