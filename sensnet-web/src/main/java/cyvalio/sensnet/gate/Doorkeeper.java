/*
 * Handles one registration packet in a fixed order: update topology through the secretary, build
 * the reply through the commander, then filter the packet and reply. A topology failure is logged
 * and posted but does not stop the reply from being built. If building the reply fails, the result
 * stays null, the filter is skipped, and the caller receives null.
 */
package cyvalio.sensnet.gate;

import cyvalio.sensnet.core.ConfigurationPacket;
import cyvalio.sensnet.core.RegistrationPacket;
import cyvalio.sensnet.process.PacketFilter;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.Singleton;

/**
 *  Decides registration packets
 * 
 */
@Singleton
public class Doorkeeper {

    private static final Logger LOG = Logger.getLogger(Doorkeeper.class.getName());

    @EJB
    private MessageLogger messageLogger;         
    @EJB
    private Secretary secretary;   
    @EJB
    private Commander commander;
    @EJB
    private PacketFilter filter;

    /**
     *  Registers waken-up unit to know what it should do going forward.
     *  
     *  @param packet registration packet
     *  @return configuration packet
     */
    public ConfigurationPacket register(final RegistrationPacket packet) {
               
        // Runs before the command is built, so the configuration queries can see any topology
        // change this packet causes.
        try {
            // awareness of network topology (update DB)
            secretary.awareness(packet);
        } catch (SQLException ex) {
            LOG.log(Level.WARNING, packet.toString(), ex);

            // Joins the chained SQL exceptions into one comma-separated text for the message log.
            StringBuilder sb = new StringBuilder(ex.toString());
            SQLException subex = ex.getNextException();
            while (subex != null) {
                sb.append(',').append(subex.toString());
                subex = subex.getNextException();
            }
            messageLogger.post(packet.toString(), "secretary shouts " + sb.toString());
        }

        // declare configuration packet to SRV for unit
        ConfigurationPacket result = null;

        try {
            // retrieve command (or throws exception)
            Integer fw_ver = packet.getFwVersion();
            result = commander.getCommand(packet.getUnitId(), fw_ver);
            // The reply takes its version and pin from the incoming packet and not from what the
            // commander set.
            result.setVersion(packet.getVersion());
            result.setPin(packet.getPin());
        } catch (SQLException ex) {
            LOG.log(Level.WARNING, packet.toString(), ex);

            StringBuilder sb = new StringBuilder(ex.toString());
            SQLException subex = ex.getNextException();
            while (subex != null) {
                sb.append(',').append(subex.toString());
                subex = subex.getNextException();
            }
            messageLogger.post(packet.toString(), "commander shouts " + sb.toString());
            
        }
        
        // Only a built reply is passed to the filter.
        if (result != null) {
            filter.filter(packet, result);
        }

        return result;
    }

}
