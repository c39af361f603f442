/*
 * Sets or removes the master of a unit in the network topology, for the "root" role only. putTopo
 * looks up the unit, its topology record (keyed by the same unit id) and the master unit. It
 * creates and links a record when none exists, or else only updates the master. deleteTopo removes
 * the unit's record and clears the unit's link to it, then flushes both facades.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.db.CurrentNetworkTopology;
import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogue;
import cyvalio.sensnet.api.session.CurrentNetworkTopologyFacade;
import cyvalio.sensnet.api.session.CurrentUnitCatalogueFacade;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * Manage the current unit topology.
 *
 * <pre>
 *
 * root
 *    AdminTopologyService
 *
 * </pre>
 */
@Path("admin/topology")
@Stateless
@DeclareRoles({"root", "watch"})
public class AdminTopologyService {

  /** The logger. */
  private static final Logger LOG = Logger.getLogger(AdminTopologyService.class.getName());


  @EJB
  private CurrentNetworkTopologyFacade ejbTopology;

  @EJB
  private CurrentUnitCatalogueFacade ejbUnitCatalogue;


  /**
   * Add or update a topology record in the database.
   *
   * @param id_unit    id the unit
   * @param id_master   id the master unit
   *
   * @return the status of insertion or ERROR 500
   */
  @RolesAllowed("root")
  @PUT
  @Path("{id_unit}")
  public Response putTopo(
      @PathParam("id_unit") short id_unit,
      @FormParam("id_master") short id_master
      ) {
    LOG.log(Level.INFO, "addTopology unit={0} master={1}", new Object[] {id_unit,id_master});

    // The same id_unit keys both the unit catalogue and the topology table.
    CurrentUnitCatalogue unit = ejbUnitCatalogue.find(id_unit);
    CurrentNetworkTopology topo = ejbTopology.find(id_unit);
    CurrentUnitCatalogue master = ejbUnitCatalogue.find(id_master);

    // Captured before topo is replaced, so the branch below still knows whether to create or edit.
    boolean notFound = topo == null;

    if (topo == null) {
      topo = new CurrentNetworkTopology(id_unit);
    }
    topo.setIdUnitMaster(master);

    try {
      if (notFound) {
        ejbTopology.create(topo);
        // Only a newly created record is attached to the unit. If no unit has id_unit, unit is
        // null here and the exception falls into the catch, giving 500.
        unit.setCurrentNetworkTopology(topo);
        ejbUnitCatalogue.edit(unit);
      } else {
        ejbTopology.edit(topo);
      }
      // Flushing inside the try forces the writes now, so database errors become a 500 here
      // instead of surfacing after the response is built.
      ejbTopology.flush();
      return Response.ok().build();
    } catch (Throwable ex) {
      LOG.log(Level.SEVERE, "addSensor", ex);
      return Response.serverError().build();
    }
  }


  /**
   * Delete a topology.
   *
   * @param id_unit   id the unit
   *
   * @return the status of the deletion
   */
  @RolesAllowed("root")
  @DELETE
  @Path("{id_unit}")
  public Response deleteTopo(@PathParam("id_unit") short id_unit) {

    LOG.log(Level.INFO, "delete topology {0}", id_unit);
    CurrentUnitCatalogue unit = ejbUnitCatalogue.find(id_unit);

    // An unknown unit answers 401, as the other admin deletions do.
    if (unit != null) {
      LOG.log(Level.INFO, "found {0}", unit);
      ejbTopology.remove(unit.getCurrentNetworkTopology());
      // The link is cleared after the removal, so the saved unit no longer refers to the deleted
      // record.
      unit.setCurrentNetworkTopology(null);
      ejbUnitCatalogue.edit(unit);

      // Both facades are flushed so that the unit edit and the topology removal are written before
      // returning.
      ejbUnitCatalogue.flush();
      ejbTopology.flush();
      return Response.ok().build();
    }

    LOG.log(Level.INFO, "not found {0}", id_unit);
    return Response.status(Response.Status.UNAUTHORIZED).build();
  }


}
