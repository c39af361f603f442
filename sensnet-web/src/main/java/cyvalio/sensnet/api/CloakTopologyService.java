/*
 * Provides two REST endpoints under api/cloak/topology, one to set a unit's master and one to
 * delete a unit's topology entry, and both run the same steps in the same order. Each logs the
 * request, resolves the ticket through ApiService.check and answers 410 Gone on null, then
 * requires AccessControl.isSuperAdmin and answers 403 Forbidden otherwise. Only then does it
 * delegate to AdminTopologyService, whose calls carry the root role from @RunAs.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.db.LoginSession;
import cyvalio.sensnet.security.AccessControl;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.GONE;

@Path("api/cloak/topology")
@Stateless
@RunAs("root")
public class CloakTopologyService {

  static private final Logger LOG =
          Logger.getLogger(CloakTopologyService.class.getName());
  @EJB
  private AdminTopologyService adminTopologyService;
  @EJB
  private ApiService apiService;

  /**
   * The unit comes from the path and the master from the form. Both are primitive shorts, so an
   * absent id_master reaches putTopo as 0 rather than as an error.
   */
  @PUT
  @Path("{ticket}/{id_unit}")
  public Response putTopo(@PathParam("ticket") String ticket,
          @PathParam("id_unit") short id_unit, @FormParam("id_master") short id_master) {
    // The log text says addTopology, so searches for this call in the log must use that word.
    LOG.log(Level.INFO, "addTopology unit={0} master={1}",
            new Object[]{id_unit, id_master});
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal putTopo {0} with {1}",
              new Object[]{id_unit, session});
      return Response.status(FORBIDDEN).build();
    }
    return adminTopologyService.putTopo(id_unit, id_master);
  }

  /**
   * Only the unit id is needed here; the response, including its status, comes from
   * AdminTopologyService.deleteTopo.
   */
  @DELETE
  @Path("{ticket}/{id_unit}")
  public Response deleteTopo(@PathParam("ticket") String ticket,
          @PathParam("id_unit") short id_unit) {
    LOG.log(Level.INFO, "delete topology {0}",
            id_unit);
    LoginSession session = apiService.check(ticket);
    if (session == null) {
      LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
      return Response.status(GONE).build();
    }
    if (!AccessControl.isSuperAdmin(session)) {
      LOG.log(Level.WARNING, "illegal deleteTopo {0} with {1}",
              new Object[]{id_unit, session});
      return Response.status(FORBIDDEN).build();
    }
    return adminTopologyService.deleteTopo(id_unit);
  }
}
