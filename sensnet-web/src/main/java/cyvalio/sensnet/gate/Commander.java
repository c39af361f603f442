package cyvalio.sensnet.gate;

import cyvalio.sensnet.core.ConfigurationPacket;
import cyvalio.sensnet.core.GaugeCfg;
import cyvalio.sensnet.core.Packet;
import cyvalio.sensnet.core.SlaveCfg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.Stateless;
import javax.sql.DataSource;

/**
 * <p>
 * EJB generating configuration packets for registering units.
 */
@Stateless
public class Commander {

    @Resource(lookup = "java:app/jdbc/sensnet")
    private DataSource sensnet;

    private static final Logger LOG = Logger.getLogger(Commander.class.getName());

    /**
     * <p>
     * Generates command packet for registration service.
     *
     * @param unitId identification of measurement unit
     * @param reported_fw_ver version of unit's firmware
     *
     * @return config packet ready to be sent as a command
     *
     * @throws SQLException in case when service cant communicate with database
     */
    public ConfigurationPacket getCommand(final short unitId, final Integer reported_fw_ver) throws SQLException {

        // Any SQLException from the four queries propagates, so the caller gets either a whole
        // packet or none.
        LOG.log(Level.INFO, "generate config for unitId={0} which reported fwVersion={1}", new Object[]{unitId, reported_fw_ver});

        // The -1 values reach the packet unchanged when the unit has no current_unit_status row.
        int cmd_delay = -1;   // set delay for unit to report its state
        int cmd_request = -1; // command request for unit settings
        boolean to_be_deployed = false;
        ArrayList<GaugeCfg> gauge = new ArrayList<>();
        ArrayList<SlaveCfg> slave = new ArrayList<>();

        // getting headers
        final String GET_HEADERS = "SELECT cmd_delay,cmd_request,to_be_deployed FROM current_unit_status WHERE id_unit=?";
        // Each query opens its own connection outside any shared transaction. The four reads can
        // therefore see different database states.
        try (Connection headerConnection = sensnet.getConnection();
                PreparedStatement q = headerConnection.prepareStatement(GET_HEADERS)) {
            q.setShort(1, unitId);

            try (ResultSet resultSet = q.executeQuery()) {

                // Only the first matching row is used.
                if (resultSet.next()) {
                    cmd_delay = resultSet.getInt("cmd_delay");
                    cmd_request = resultSet.getInt("cmd_request");
                    // JDBC maps SQL NULL to false for getBoolean and to 0 for getInt.
                    to_be_deployed = resultSet.getBoolean("to_be_deployed");
                }
            } // resultSet
        } // headerConnection

        // getting gauges
        final String GET_GAUGE = "SELECT id_sensor,value FROM current_sensor_status WHERE id_unit=?";
        try (Connection gaugeConnection = sensnet.getConnection();
                PreparedStatement q = gaugeConnection.prepareStatement(GET_GAUGE)) {
            q.setShort(1, unitId);

            try (ResultSet resultSet = q.executeQuery()) {

                while (resultSet.next()) {
                    // A unit without sensor rows gets an empty gauge list.
                    gauge.add(new GaugeCfg(resultSet.getShort("id_sensor"), resultSet.getInt("value")));
                }
            } // resultSet
        } // gaugeConnection

        // getting slaves
        final String GET_SLAVE = "SELECT cuc.id_unit as id,cuc.cfg_value as val,cuc.serial_num as num FROM current_unit_catalogue cuc, "
                + "current_network_topology cnt WHERE cnt.id_unit_master=? AND cnt.id_unit=cuc.id_unit";
        try (Connection slaveConnection = sensnet.getConnection();
                PreparedStatement q = slaveConnection.prepareStatement(GET_SLAVE)) {
            q.setShort(1, unitId);

            try (ResultSet resultSet = q.executeQuery()) {

                while (resultSet.next()) {
                    // serial_num is read as a long and cast to int, keeping only its low 32 bits.
                    slave.add(new SlaveCfg(resultSet.getShort("id"), resultSet.getInt("val"), (int) resultSet.getLong("num")));
                }
            } // resultSet
        } // slaveConnection

        // Doorkeeper later overwrites the version with the one from the incoming packet.
        ConfigurationPacket cnf = new ConfigurationPacket(Packet.VER_2014, unitId, 0, cmd_delay, cmd_request, gauge, slave);

        // decide regarding firmware revision
        Integer db_fw_ver = null;
        final String DECISION = "SELECT fw_ver FROM current_unit_catalogue WHERE id_unit=?";
        try (Connection firmwareConnection = sensnet.getConnection();
                PreparedStatement q = firmwareConnection.prepareStatement(DECISION)) {
            q.setShort(1, unitId);

            try (ResultSet resultSet = q.executeQuery()) {

                if (resultSet.next()) {
                    // Stays null when the unit has no catalogue row or no firmware (NULL fw_ver).
                    db_fw_ver = (Integer) resultSet.getObject("fw_ver");
                }

            } // resultSet
        } // firmwareConnection

        // compare reported vs wanted firmware
        if (db_fw_ver != null) { // if unit is registered and a firmware is wanted

            // A missing reported version is only logged; no reset is requested.
            if (reported_fw_ver == null) {
                LOG.log(Level.SEVERE, "unit id={0} did not send fw_ver (reported={1} wanted={2})", new Object[]{unitId, reported_fw_ver, db_fw_ver});
            } else if (db_fw_ver.intValue() != reported_fw_ver.intValue()) {
                // we wish to reset unit (reported != wanted)
                LOG.log(Level.WARNING, "unit id={0} += EXEC_RESET flag (due to fw, reported={1} wanted={2})", new Object[]{unitId, reported_fw_ver, db_fw_ver});
                // Any mismatch, older or newer, requests a reset.
                cnf.addParameterToStatusRequest(ConfigurationPacket.Parameter.EXEC_RESET);
            } else {
                LOG.log(Level.FINE, "unit id={0} runs the correct fw (reported={1} wanted={2})", new Object[]{unitId, reported_fw_ver, db_fw_ver});
            }
        }

        // Checked independently of firmware, so a packet can carry both EXEC_RESET and GET_INFO.
        if (to_be_deployed) {
            LOG.log(Level.WARNING, "unit id={0} += GET_INFO flag (due to to_be_deployed=true)", unitId);
            cnf.addParameterToStatusRequest(ConfigurationPacket.Parameter.GET_INFO);
        } else {
            LOG.log(Level.INFO, "unit id={0} to_be_deployed=false", unitId);
        }

        return cnf;
    }

}
