package cyvalio.sensnet.gate;

import cyvalio.sensnet.core.Param;
import cyvalio.sensnet.core.RegistrationPacket;
import cyvalio.sensnet.core.Slave;
import cyvalio.sensnet.process.PacketFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.sql.DataSource;

/**
 * Record input to database and generate input
 * for network management.
 */
@Stateless
public class Secretary {
	
	/**
	 * Read office notes and store everything
	 * what should be stored.
	 * @param report Report packet with fine sources
	 * @return whether the unit still stays in to_be_deployed state
	 * @throws SQLException
	 */
	public boolean awareness(RegistrationPacket report) throws SQLException {
		// determine whether performing deployment is desired
		final String TBD="SELECT to_be_deployed FROM current_unit_status WHERE id_unit=?";
		// Stays false when the unit has no status row.
		boolean to_be_deployed=false;
		try (Connection connection=sensnet.getConnection()) {
				try (PreparedStatement statement=connection.prepareStatement(TBD)) {
					statement.setShort(1,report.getUnitId());
					try (ResultSet resultSet=statement.executeQuery()) {
						if(resultSet.next()) {to_be_deployed=resultSet.getBoolean("to_be_deployed");}
					}
				}
		} catch (Exception ex) {
			LOG.log(Level.WARNING,"fetch to_be_deployed",ex);
			throw ex;
		}
		// patch this into filter
		to_be_deployed=filter.filter(report,to_be_deployed);
		// then continue just with normal stuff
		return awareness(report,to_be_deployed);
	}
	
	/**
	 * toBeDeployed is the value after the filter has run, not the raw database flag.
	 */
	private boolean awareness(RegistrationPacket report,boolean toBeDeployed) throws SQLException {
		boolean stillToBeDeployed=toBeDeployed;
		// Only the low 8 bits of the stored status are replaced; for example, a stored 0x1234 with
		// a reported 0x56 becomes 0x1256.
		final String UPDATE_STATUS="UPDATE current_unit_status"
                        + " SET status=(status & ~255) | (? & 255),"
                        + "conn_err=?,gps_err=?,gsm_err=?,fw_ver=?,last_reg_packet=? WHERE id_unit=?";
		try (Connection connection=sensnet.getConnection()) {
			try (PreparedStatement statement=connection.prepareStatement(UPDATE_STATUS)) {
				statement.setInt(1,report.getStatus());
				statement.setInt(2,report.getConn_err());
				statement.setInt(3,report.getGps_err());
				statement.setInt(4,report.getGsm_err());
				if(report.getFwVersion()==null) 
					statement.setNull(5,Types.INTEGER);
				else statement.setInt(5,report.getFwVersion());
				// last_reg_packet uses the server's time at processing, while the GPS row below
				// uses the time carried in the report.
				statement.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
				statement.setShort(7, report.getUnitId());
				int result=statement.executeUpdate();
				// A missing unit row is only logged, and the slave and param updates still run.
				if(result==1) {LOG.log(Level.INFO,"accepted {0}",report);}
				else {LOG.log(Level.WARNING,"failed to record statistics {0}",report);}
			}
		}
		// reset entire slave status
		final String RESET_STATUS="UPDATE current_network_topology SET status=NULL WHERE id_unit_master=?";
		// then assign status to only determined slaves
		final String SET_STATUS="UPDATE current_network_topology SET status=(COALESCE(status,0) & ~255) | (? & 255) WHERE id_unit=? AND id_unit_master=?";
		try (Connection connection=sensnet.getConnection()) {
                        // reset and assignment in one transaction
                        connection.setAutoCommit(false);
                        // Every slave of this master is reset first, so slaves absent from the
                        // report keep a NULL status.
                        try (PreparedStatement statement=connection.prepareStatement(RESET_STATUS)) {
                                statement.setInt(1,report.getUnitId());
                                statement.executeUpdate();
			}
		
			try (PreparedStatement statement=connection.prepareStatement(SET_STATUS)) {
				// An empty slave list gives an empty batch, and every slave is left with a NULL
				// status.
				for(Slave s : report.getSlave()) {
					statement.setInt(1,s.getStatus());
					statement.setShort(2,s.getSlaveId());
					statement.setShort(3,report.getUnitId());
					statement.addBatch();
				}
				int[] result=statement.executeBatch();
				// result.length counts the batched statements, not the rows changed.
				LOG.log(Level.INFO,"{0} slave statuses updated under unit #{1}",new Object[]{result.length,report.getUnitId()});
			}
                        connection.commit();
		}
		// Fetch params out of report and store them in parameter table for current status.
		// Also store GPS position and process sensor definitions.
                final String DEL_PARAMSTATUS="DELETE FROM current_unit_status_param WHERE id_unit=?";
		final String ADD_PARAMSTATUS="INSERT INTO current_unit_status_param (id_unit,key,value) VALUES (?,?,?)";
		try {
                    // Param replacement, the GPS insert, CSC changes and clearing to_be_deployed
                    // share one transaction that is committed only at the end.
                    try (Connection connection=sensnet.getConnection()) {
                        connection.setAutoCommit(false);
                        // All stored params are replaced, so a key missing from this report
                        // disappears from the table.
                        try (PreparedStatement s=connection.prepareStatement(DEL_PARAMSTATUS)) {
                            s.setInt(1,report.getUnitId());
                            s.executeUpdate();
                        }
                        // sensor management params (keys 7 and 6) are not stored here
                        try (PreparedStatement s=connection.prepareStatement(ADD_PARAMSTATUS)) {
                                for(Param p : report.getParam()) {
                                    if(
                                    (p.getKey()!=7)&&
                                    (p.getKey()!=6)
                                  ) {
                                        s.setShort(1, report.getUnitId());
                                        s.setInt(2,p.getKey());
                                        s.setInt(3,p.getValue());
                                        s.addBatch();
                                   }
                                }
                                int[] result=s.executeBatch();
                                LOG.log(Level.INFO,"{0} params updated in unit #{1}",new Object[]{result.length,report.getUnitId()});
                        }
			// Extract GPS position and store it to dedicated table.
			Float gpsX=null,gpsY=null;
                        boolean csc_management=false,csc_clear=false;
			// This second pass collects the values that go to dedicated tables and also flags
			// sensor management.
			for(Param p : report.getParam()) {
				switch(p.getKey()) {
					case 2: gpsX=p.getFloatValue(); break;
					case 3: gpsY=p.getFloatValue(); break;
                                        // clearance also means sensor management
                                        case 6: csc_clear=true;
					case 7: csc_management=true; break;
					// Keys 1, 4 and 5 are known and need no extra handling here; any other key is
					// only warned about.
					case 1: break;
					case 4: break;
                                        case 5: break;
					default: LOG.log(Level.WARNING,"invalid internal state for Param {0}",p);
				}
			}
			// A position is stored only when both coordinates arrived; a lone coordinate is
			// dropped.
			if(gpsX!=null && gpsY!=null) {
				LOG.log(Level.INFO,"unit #{0} location at [{1};{2}]",new Object[]{report.getUnitId(),gpsX,gpsY});
				final String ADD_GPS="INSERT INTO unit_position (id_unit,gps_x,gps_y,read_at) VALUES (?,?,?,?)";
				try (PreparedStatement s=connection.prepareStatement(ADD_GPS)) {
					s.setShort(1,report.getUnitId());
					s.setFloat(2,gpsX);
					s.setFloat(3,gpsY);
					s.setTimestamp(4,new Timestamp(report.getTime()));
					s.executeUpdate();
				}
			}
                        // Transfer reported sensor definitions (CSC) into the current sensor status table.
                        if(csc_management) {
                            LOG.log(Level.INFO,"unit #{0} defines sensors",report.getUnitId());
                            // CSC update only when unit is in to_be_deployed state, otherwise log error
                            if(toBeDeployed) {
                                    final String CSC_CLEAR="DELETE FROM current_sensor_status WHERE id_unit = ?";
                                    final String CSC_ADD="INSERT INTO current_sensor_status (id_unit,id_sensor,value) VALUES (?,?,5)";
				    // A key 6 anywhere in the packet deletes all current sensor rows for the unit
				    // before any insert.
				    if(csc_clear) {
					LOG.log(Level.INFO,"EXEC: unit #{0} clearance",report.getUnitId());
					try (PreparedStatement s=connection.prepareStatement(CSC_CLEAR)) {
						s.setShort(1,report.getUnitId());
						int result=s.executeUpdate();
						if(result!=0) {LOG.log(Level.INFO,"unit #{0} clearance result={1}",new Object[]{report.getUnitId(),result});}
					} catch (Exception ex) {
						LOG.log(Level.WARNING,"CSC management",ex);
						throw ex;
					}
				    }
                                    try (PreparedStatement sAdd=connection.prepareStatement(CSC_ADD)) {
                                            // The packet order matters: entries with key 7 before
                                            // the first key 6 are skipped. For example, the
                                            // sequence 7:a, 6, 7:b inserts only b.
                                            for(Param p : report.getParam()) {
                                                    switch(p.getKey()) {
                                                        case 6:
							    // this signals in-packet clearance
							    LOG.log(Level.INFO,"unit #{0} clearance happens",report.getUnitId());
							    // After the first key 6, further key 6 entries change nothing.
							    csc_clear=false;
							    break;
                                                        case 7:
							    // sensors listed before the clearance entry would be cleared anyway
							    if(csc_clear) {
								LOG.log(Level.INFO,"IGNORED: unit #{0} add sensor #{1} (would be cleared anyway)",new Object[]{report.getUnitId(),(short)p.getValue()});
							    }
							    else {
								LOG.log(Level.INFO,"EXEC: unit #{0} add sensor #{1}",new Object[]{report.getUnitId(),(short)p.getValue()});
								sAdd.setShort(1,report.getUnitId());
								// The param value is truncated to a short and used as the sensor
								// id; every inserted row gets the fixed value 5.
								sAdd.setShort(2,(short)p.getValue());
								sAdd.addBatch();
							    }
							    break;
                                                        default:
                                                            LOG.log(Level.WARNING,"invalid internal state for Param {0}",p);
                                                    }
                                            }
                                            sAdd.executeBatch();
                                    } catch (Exception ex) {
                                            LOG.log(Level.WARNING,"CSC management",ex);
                                            throw ex;
                                    }

                                    // single-packet clear has been processed and all current CSC entries are now valid.
                                    LOG.log(Level.INFO,"to_be_deployed state is being processed and cleared on unit #{0}",report.getUnitId());
                                    // The flag is cleared only after the sensor rows are written,
                                    // within the same transaction.
                                    final String CLEAR_TBD="UPDATE current_unit_status SET to_be_deployed = ? WHERE id_unit = ?";
                                    try (PreparedStatement s=connection.prepareStatement(CLEAR_TBD)) {
					    s.setBoolean(1,false);
					    s.setShort(2, report.getUnitId());
					    s.executeUpdate();
				    } catch (Exception ex) {
					    LOG.log(Level.WARNING,"clear to_be_deployed",ex);
					    throw ex;
				    }
                                    // This is the only path that reports the unit as deployed.
                                    stillToBeDeployed=false;
                            }
                            else LOG.log(Level.SEVERE,"unit #{0} wants to define sensors, but it is not in to_be_deployed state",report.getUnitId());
			}
                        // CSC transfer completed
			
                        // if everything went well, commit and finish
                        connection.commit();
		    }
                
                    // Whether to_be_deployed stays or not.
                    return stillToBeDeployed;
		} catch (Exception ex) {
			// Every failure in the param, GPS or CSC steps is logged and then rethrown, and commit
			// is skipped. The failed work is rolled back, so the connection that the container
			// shares within this call stays usable for the Commander's reads.
			LOG.log(Level.WARNING,"CSC management",ex);
			try (Connection connection=sensnet.getConnection()) {connection.rollback();}
			throw ex;
		}
	}
	
	// Data sources lookup.
	@Resource(lookup="java:app/jdbc/sensnet") private DataSource sensnet;
	// Management.
	@EJB private PacketFilter filter;
	// General logger.
	private static final Logger LOG=Logger.getLogger(Secretary.class.getName());
}
