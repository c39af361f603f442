/*
 * Exposes REST endpoints under api/cloak/sensor for registering a sensor, changing its description
 * and resource link, listing sensors by an optional filter and deleting a sensor, with the caller
 * identified by a ticket in the URL. Each endpoint logs first, resolves the ticket through
 * ApiService.check, answers 410 Gone when the session is null and 403 Forbidden when AccessControl
 * rejects it, and only then delegates to AdminSensorService, whose calls carry the root role from
 * @RunAs. Listing accepts isSuperOrAdmin; adding, updating and deleting require isSuperAdmin.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.db.CurrentSensorCatalogue;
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

@Path("api/cloak/sensor")
@Stateless
@RunAs("root")
public class CloakSensorService {

  static private final Logger LOG =
          Logger.getLogger(CloakSensorService.class.getName());
  /**
   * Does all the sensor work after both checks pass.
   */
  @EJB
  private AdminSensorService adminSensorService;
  @EJB
  private ApiService apiService;

  /**
   * id_sensor is a short. Under JAX-RS an absent value becomes 0, and a value outside
   * -32768..32767 fails conversion, so that request is rejected with 400 before this body runs.
   * id_resource is an Integer, so an absent field stays null rather than 0 on its way to
   * AdminSensorService.
   */
  @Path("{ticket}")
  @POST
  public Response addSensor(@PathParam("ticket") String ticket,
          @FormParam("id_sensor") short id,
          @FormParam("id_resource") Integer id_resource,
          @FormParam("description") String description) {
    LOG.log(Level.INFO, "addSensor id={0} resource={1} descr={2}",
            new Object[]{id, id_resource, description});
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal addSensor {0} with {1}",
              new Object[]{id, session});
      return Response.status(FORBIDDEN).build();
    }
    return adminSensorService.addSensor(id, id_resource, description);
  }

  /**
   * Although the path ends in description, this endpoint passes both id_resource and description
   * to AdminSensorService.putDescription. The sensor id comes from the path, and a non-numeric id
   * is rejected by JAX-RS.
   */
  @PUT
  @Path("{ticket}/{id_sensor}/description")
  public Response putDescription(@PathParam("ticket") String ticket,
          @PathParam("id_sensor") short id,
          @FormParam("id_resource") Integer id_resource,
          @FormParam("description") String description)
          throws IOException, NoSuchAlgorithmException {
    LOG.log(Level.INFO, "putDescription id={0} resource={1} descr={2}",
            new Object[]{id, id_resource, description});
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal putDescription {0} with {1}",
              new Object[]{id, session});
      return Response.status(FORBIDDEN).build();
    }
    return adminSensorService.putDescription(id, id_resource, description);
  }

  @GET
  @Path("{ticket}")
  @Produces({"application/xml", "application/json"})
  public Response getSensors(@PathParam("ticket") String ticket,
          @QueryParam("filter") String filter) {
    LOG.log(Level.INFO, "getSensors {0}", filter);
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    // Listing is allowed under the wider isSuperOrAdmin test.
    if (!AccessControl.isSuperOrAdmin(session)) {
      LOG.log(Level.WARNING, "illegal getSensors {0} with {1}",
              new Object[]{filter, session});
      return Response.status(FORBIDDEN).build();
    }
    // Wrapping the list in GenericEntityImpl keeps the CurrentSensorCatalogue element type so an
    // XML or JSON writer can be found; a missing filter arrives as null.
    return Response.ok(new GenericEntityImpl(adminSensorService.getSensors(filter))).build();
  }

  @DELETE
  @Path("{ticket}/{id_sensor}")
  @Produces({"application/xml", "application/json"})
  public Response deleteSensor(@PathParam("ticket") String ticket,
          @PathParam("id_sensor") short id) {
    LOG.log(Level.INFO, "deleteSensor {0}", id);
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal deleteSensor {0} with {1}",
              new Object[]{id, session});
      return Response.status(FORBIDDEN).build();
    }
    // The status and body of the delete response come from AdminSensorService.deleteSensor.
    return adminSensorService.deleteSensor(id);
  }

  /**
   * Subclassing GenericEntity fixes List<CurrentSensorCatalogue> in the class signature, where
   * JAX-RS reads it at runtime.
   */
  static private class GenericEntityImpl extends GenericEntity<List<CurrentSensorCatalogue>> {

    public GenericEntityImpl(List<CurrentSensorCatalogue> entity) {
      super(entity);
    }
  } // end of GenericEntityImpl
}
