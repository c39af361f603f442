/*
 * Serves two read-only GET endpoints under admin/gate that hand back the recent packet log and
 * message log kept by two injected logger beans, open to the "watch" and "root" roles. Each call
 * logs its name and returns the logger's current array, which JAX-RS writes as XML or JSON.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.gate.MessageLogger;
import cyvalio.sensnet.gate.MessageRecord;
import cyvalio.sensnet.gate.PacketLogger;
import cyvalio.sensnet.gate.PacketRecord;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Manage the gate.
 *
 * <pre>
 *
 * root
 *    AdminGateService
 *
 * </pre>
 */
@Path("admin/gate")
@Stateless
@DeclareRoles({"root", "watch"})
public class AdminGateService {


  /** The logger. */
  private static final Logger LOG = Logger.getLogger(AdminGateService.class.getName());


  // Container-injected source of the packet records returned by getLastPackets.
  @EJB
  private PacketLogger packetLogger;

  // Container-injected source of the message records returned by getLastMessages.
  @EJB
  private MessageLogger messageLogger;


  /**
   * Get the last packets send/received.
   *
   * @return the packet representation
   */
  @RolesAllowed({"watch","root"})
  @GET
  @Path("log")
  @Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
  public PacketRecord[] getLastPackets() {
    LOG.log(Level.INFO, "getLastPackets");
    // The array comes straight from the logger with no filtering or copying here.
    return packetLogger.getLogs();
  }


  /**
   * Get the last messages send/received.
   *
   * @return the message representation
   */
  @RolesAllowed({"watch","root"})
  @GET
  @Path("messages")
  @Produces({MediaType.APPLICATION_XML,MediaType.APPLICATION_JSON})
  public MessageRecord[] getLastMessages() {
    LOG.log(Level.INFO, "getLastMessages");
    return messageLogger.getLogs();
  }

}
