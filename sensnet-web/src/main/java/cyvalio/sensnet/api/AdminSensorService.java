package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.db.CurrentSensorCatalogue;
import cyvalio.sensnet.api.entity.db.DataResource;
import cyvalio.sensnet.api.session.CurrentSensorCatalogueFacade;
import cyvalio.sensnet.api.session.DataResourceFacade;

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

/**
 * Manage the current sensors catalogue.
 *
 * <pre>
 *
 * root
 *    AdminSensorService
 *
 * </pre>
 */
@Path("admin/sensor")
@Stateless
@DeclareRoles({"root", "watch"})
public class AdminSensorService {

  /** The logger. */
  private static final Logger LOG = Logger.getLogger(AdminSensorService.class.getName());


  @EJB
  private CurrentSensorCatalogueFacade ejbSensor;

  @EJB
  private DataResourceFacade ejbDataResource;


  /**
   * Add a new sensor to the catalogue.
   *
   * @param id           the id sensor
   * @param resource     the resource id or empty for none
   * @param description  the description
   *
   * @return the status of insertion or ERROR 500
   */
  @RolesAllowed("root")
  @POST
  public Response addSensor(
      @FormParam("id_sensor") short id,
      @FormParam("id_resource") Integer resource,
      @FormParam("description") String description) {
    LOG.log(Level.INFO, "addSensor id={0} resource={1} descr={2}", new Object[] {id,resource,description});

    // The sensor id comes from the caller, so an id already in use fails in create and is answered
    // with 500.
    CurrentSensorCatalogue sensor = new CurrentSensorCatalogue(id);
    // An absent id_resource stores no resource; otherwise the DataResource is looked up by id.
    sensor.setResource(resource == null ? null : getResource(resource));
    sensor.setDescription(description);

    try {
      ejbSensor.create(sensor);
      ejbSensor.flush();
      return Response.ok(sensor.getIdSensor(), MediaType.TEXT_PLAIN).build();
    } catch (Throwable ex) {
      LOG.log(Level.SEVERE, "addSensor", ex);
      return Response.serverError().build();
    }
  }


  /**
   * Update the sensor description/external_resource.
   *
   * @param id           the sensor id
   * @param resource     the resource id or empty for no change
   * @param description  the description  or empty for no change
   *
   * @return the status of it udpate
   */
  @RolesAllowed("root")
  @PUT
  @Path("{id_sensor}/description")
  public Response putDescription(
      @PathParam("id_sensor") short id,
      @FormParam("id_resource") Integer resource,
      @FormParam("description") String description) throws IOException, NoSuchAlgorithmException {
    LOG.log(Level.INFO, "putDescription id={0} resource={1} descr={2}", new Object[] {id,resource,description});

    CurrentSensorCatalogue sensor = ejbSensor.find(id);
    if (sensor == null) {
      LOG.log(Level.INFO, "not found {0}", id);
      // Unknown sensors answer 401 UNAUTHORIZED, matching deleteSensor.
      return Response.status(Response.Status.UNAUTHORIZED).build();
    }

    // Only an absent parameter keeps a field. A present but empty description is stored as an
    // empty string. The resource can be replaced here but not cleared.
    if (resource != null) {
      sensor.setResource(getResource(resource));
    }
    if (description != null) {
      sensor.setDescription(description);
    }

    ejbSensor.edit(sensor);
    ejbSensor.flush();

    return Response.ok().build();
  }


  /**
   * Get all sensors, filtered.
   *
   * @param filter  get only those matching the expression
   *
   * @return the sensors
   */
  @RolesAllowed("root")
  @GET
  @Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
  public List<CurrentSensorCatalogue> getSensors(
      @QueryParam("filter") String filter
      ) {
    LOG.log(Level.INFO, "getSensors {0}", filter);

    if (filter == null) {
      // Unlike getRoles, entities are returned directly without conversion.
      return ejbSensor.findAll();
    } else {
      return ejbSensor.findAll(filter);
    }

  }


  /**
   * Delete a sensor.
   *
   * @param id sensor id
   *
   * @return the status of
   */
  @RolesAllowed("root")
  @DELETE
  @Path("{id_sensor}")
  @Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
  public Response deleteSensor(@PathParam("id_sensor") short id) {
    LOG.log(Level.INFO, "deleteSensor {0}", id);

    CurrentSensorCatalogue sensor = ejbSensor.find(id);
    if (sensor != null) {
      LOG.log(Level.INFO, "found {0}", sensor);
      ejbSensor.remove(sensor);
      ejbSensor.flush();
      return Response.ok().build();
    }

    LOG.log(Level.INFO, "not found {0}", id);
    return Response.status(Response.Status.UNAUTHORIZED).build();
  }



  @RolesAllowed("root")
  private DataResource getResource(int resource) {
    // Shared by addSensor and putDescription to turn a resource id into its entity.
    return ejbDataResource.find(resource);
  }




}
