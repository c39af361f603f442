package cyvalio.sensnet.gate;

import cyvalio.sensnet.core.ConfigurationPacket;
import cyvalio.sensnet.core.RegistrationPacket;
import cyvalio.sensnet.core.SurveyorPacket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The units' entry: the binary packets they post over HTTP. Units have no credentials, so this
 * stays outside the admin constraint.
 */
@Path("gate")
@Stateless
public class GateService {

    private static final Logger LOG = Logger.getLogger(GateService.class.getName());

    @EJB
    private Doorkeeper doorkeeper;
    @EJB
    private Gatherer gatherer;
    @EJB
    private PacketLogger packetLogger;

    /**
     * Registers a waken-up unit.
     *
     * @param data registration packet bytes
     * @return configuration packet bytes
     * @throws IOException malformed packet
     */
    @POST
    @Path("register")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response register(byte[] data) throws IOException {
        RegistrationPacket packet = new RegistrationPacket(new DataInputStream(new ByteArrayInputStream(data)));
        LOG.log(Level.FINE, "register {0}", packet);
        ConfigurationPacket result = doorkeeper.register(packet);
        packetLogger.post(packet, result);
        if (result == null) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.ok(result.toArray()).build();
    }

    /**
     * Stores a unit's measurements.
     *
     * @param data surveyor packet bytes
     * @return the number of stored measurements
     * @throws IOException malformed packet
     */
    @POST
    @Path("survey")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.TEXT_PLAIN)
    public String survey(byte[] data) throws IOException {
        SurveyorPacket packet = new SurveyorPacket(new DataInputStream(new ByteArrayInputStream(data)));
        LOG.log(Level.FINE, "survey {0}", packet);
        int count = gatherer.store(packet);
        packetLogger.post(packet, count);
        return Integer.toString(count);
    }
}
