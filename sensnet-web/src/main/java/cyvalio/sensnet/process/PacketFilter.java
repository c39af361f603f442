/*
 * Applies fix-up and notification rules to packets from field units. Gauge readings with a
 * negative id are marked bad in place. A super-admin mail goes out when a registering unit is to
 * be deployed. A configuration reply's delay is capped. The overloads share only the injected mail
 * bean and the super-admin address.
 */
package cyvalio.sensnet.process;

import cyvalio.sensnet.core.ConfigurationPacket;
import cyvalio.sensnet.core.Gauge;
import cyvalio.sensnet.core.Param;
import cyvalio.sensnet.core.RegistrationPacket;
import cyvalio.sensnet.core.SurveyorPacket;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.inject.Inject;

@Stateless
public class PacketFilter {

    @Resource(lookup = "java:app/cfg/superadminemail")
    private String superAdminEmail;
    @Inject
    private EmailSessionBean emailSession;
    private static final Logger LOG = Logger.getLogger(PacketFilter.class.getName());

    public void filter(SurveyorPacket data) {
        // The gauges are changed in place, so the caller sees the changes on the same packet.
        for (Gauge g : data.getGauge()) {
            if (g == null) {
                LOG.log(Level.WARNING, "gauge element is null in {0}", data);
            } else if (g.getGaugeId() < 0) {
                /*
             * if the id of the sensor is negative, then sets the tag as bad with value=0
                 */
                g.setTag(-1);
                g.setValue(0);
            }
        }
    }

    /**
     * The flag is returned unchanged, and a mail is sent only when it is true. Because sendMail is
     * asynchronous, a failed send never changes the result.
     */
    public boolean filter(RegistrationPacket report, boolean toBeDeployed) {
        if (toBeDeployed) {
            StringBuilder sb = new StringBuilder();
            // A missing param list is reported in the mail body rather than failing.
            if (report.getParam() == null) {
                sb.append("Param block is empty\n");
            } else {
                for (Param p : report.getParam()) {
                    sb.append(p.toString()).append('\n');
                }
            }
            emailSession.sendMail(superAdminEmail, "deployed unit #" + report.getUnitId(), String.format("Firmware: %s%nErrors Connection: %d GPS: %d GSM: %d%n%n%s",
                    report.getFwVersion(), report.getConn_err(), report.getGps_err(), report.getGsm_err(), sb.toString()),
                    EmailSessionBean.UTF_8);
        }
        return toBeDeployed;
    }

    /**
     * Only the result's delay is checked. For example, 50000 becomes 43200, while 43200 or less
     * stays as it is.
     */
    public void filter(RegistrationPacket packet, ConfigurationPacket result) {
        /*
        * Limit Delay to 12h = 43200
        */
        if (result.getDelay() > 43200) {
            result.setDelay(43200);
        }
    }
}
