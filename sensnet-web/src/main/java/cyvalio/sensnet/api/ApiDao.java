/*
 * Reads sensor-network data from a relational database on behalf of one user and turns the rows
 * into API entity objects. Every method borrows a connection from the injected data source, binds
 * the user id and other filters into one SQL query, maps each result row to an entity, and closes
 * everything through try-with-resources before returning a fresh list. Access is limited inside
 * the SQL by joining role_user, role_unit and role_resource, so a user only sees units and
 * resources reached through roles they hold. The collated queries group readings into fixed-width
 * time slots and fold the first and last row of each slot into one object. Any SQLException is
 * logged with the query text and rethrown unchanged.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.MeasurementCollated;
import cyvalio.sensnet.api.entity.MeasurementCooked;
import cyvalio.sensnet.api.entity.ResourceDateRange;
import cyvalio.sensnet.api.entity.UnitLastStats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Named;
import javax.sql.DataSource;

/**
 * Request-scoped CDI bean, so the container creates one instance per request. It holds no per-call
 * state beyond the injected data source, and each method opens its own connection.
 */
@Named
@RequestScoped
public class ApiDao { 
    /**
     * Shared logger. Each query's bound statement goes out at INFO, most methods also log their
     * row count there, and failures go out at WARNING with the SQL text as the message.
     */
    private static final Logger LOG = Logger.getLogger(ApiDao.class.getName());
    
    /**
     * Container-managed data source looked up by JNDI name. Each connection taken from it is
     * closed at the end of the try block that opened it.
     */
    @Resource(lookup = "java:app/jdbc/sensnet")
    private DataSource sensnet;

    /**
     * Returns one row per unit with the latest measurement arrival time and the latest
     * registration packet time. A unit is included only when the user holds an admin or superadmin
     * role and also a role linked to the unit.
     */
    public List<UnitLastStats> getUnitLastStats(int id_user) throws SQLException {
        // The role joins chain role_unit to any role_user row with that role, then to the same
        // user's other role_user rows. The where clause then requires that same user to be the
        // caller and to hold one of the two admin roles. Left joins keep units with no
        // measurements or status row, giving null maxima, and group by collapses the joined rows
        // to one per unit.
        final String SQL_SELECT = "select c.id_unit,max(m.received_at),max(cus.last_reg_packet)"+
                " from current_unit_catalogue c"+
                " left join measurement m on c.id_unit=m.id_unit"+
                " left join current_unit_status cus on c.id_unit = cus.id_unit"+
                " join role_unit ru on c.id_unit = ru.id_unit"+
                " join role_user rusr2 on rusr2.role = ru.role"+
                " join role_user rusr on rusr.id_user = rusr2.id_user"+
                " where (rusr.role = ? or rusr.role = ?) and rusr.id_user = ?"+
                " group by c.id_unit";
        
        ArrayList<UnitLastStats> result = new ArrayList<>();
        try (Connection conn = sensnet.getConnection(); 
                PreparedStatement ps = conn.prepareStatement(SQL_SELECT)) {
                // Parameters are bound in the order their placeholders appear in the SQL text: the
                // two role names first, then the user id.
                int i = 1;
                ps.setString(i++, "role:admin");
                ps.setString(i++, "role:superadmin");
                ps.setInt(i++, id_user);
                // ps.toString() is only logged here, and its content depends on the JDBC driver.
                LOG.log(Level.INFO, "getUnitLastStats {0}", ps.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        short id_unit = rs.getShort(1);
                        // getTimestamp yields null for a unit with no matching measurement or
                        // status row, so either date may be null in the result.
                        java.util.Date received_at = rs.getTimestamp(2);
                        java.util.Date last_reg_packet = rs.getTimestamp(3);
                        // The constructor takes the registration packet time before the received
                        // time, the reverse of the column order read above.
                        UnitLastStats uls = new UnitLastStats(id_unit, last_reg_packet, received_at);
                        result.add(uls);
                    }
                }
                LOG.log(Level.INFO, "getUnitLastStats {0}", result.size());
        } catch (SQLException x) {
            // The SQL text is the log message and the exception is attached to it. Rethrowing
            // means callers never receive a partly filled list.
            LOG.log(Level.WARNING,SQL_SELECT, x);
            throw x;
        }
        return result;
    }

    /**
     * Returns every raw reading of one resource on one unit inside the open interval between the
     * two timestamps, one MeasurementCollated per reading, without slot grouping. The user must
     * hold a role linked to the unit and a role linked to the resource.
     */
    public List<MeasurementCollated> getMeasurementCollated0(int id_user,int id_unit,int id_resource
            , Timestamp timestampFrom, Timestamp timestampTo) throws SQLException {
        // Column 1 adds the zone offset in seconds to the epoch seconds, giving seconds on the
        // local clock. For a reading at 10:00 UTC stored with a +02:00 offset, this is 7200 more
        // than the UTC epoch. raw4value converts the stored raw value using the sensor's base and
        // scale, and COALESCE falls back to the unit's current position when the reading has no
        // coordinates. The bounds use strict comparisons, so readings exactly at either timestamp
        // are excluded.
        final String SQL_SELECT = "select extract(epoch from m.read_at)+ extract(timezone from m.read_at),m.read_at,raw4value(m.id_sensor,m.value,css.base,css.scale)"+
                ",COALESCE(m.gps_x,cus.gps_x),COALESCE(m.gps_y,cus.gps_y) "+
                " from data_resource r "+
                "   join current_sensor_catalogue csc on csc.resource=r.id_resource "+
                "   join current_sensor_status css on css.id_sensor = csc.id_sensor "+
                "   join current_unit_catalogue cuc on cuc.id_unit = css.id_unit "+
                "   join current_unit_status cus on cus.id_unit=cuc.id_unit "+
                "   join measurement m on css.id_sensor = m.id_sensor AND css.id_unit = m.id_unit "+
                "   join role_unit ru on ru.id_unit = cuc.id_unit " +
                "   join role_resource rr on rr.id_resource = r.id_resource " +
                "   join role_user rusr on rusr.role = ru.role " +
                "   join role_user rusr2 on rusr2.role = rr.role and rusr2.id_user = rusr.id_user " +
                " where r.id_resource=? AND rusr.id_user=? AND m.read_at > ? AND m.read_at < ? AND m.id_unit = ? "+
                "order by 1,m.read_at";
        
        ArrayList<MeasurementCollated> result = new ArrayList<>();
        try (Connection conn = sensnet.getConnection(); 
                PreparedStatement ps = conn.prepareStatement(SQL_SELECT)) {
                // Bind order follows the where clause: resource, user, from, to, unit.
                int i = 1;
                ps.setInt(i++, id_resource);
                ps.setInt(i++, id_user);
                ps.setTimestamp(i++, timestampFrom);
                ps.setTimestamp(i++, timestampTo);
                ps.setInt(i++, id_unit);
                LOG.log(Level.INFO, "getMeasurementCollated0 {0}", ps.toString());
                try (ResultSet rs = ps.executeQuery();
                    ) {
                    while (rs.next()) {

                        // The local-clock seconds value is used as the slot key, so each reading
                        // forms its own slot unless two readings share the same second.
                        long slot = rs.getLong(1);
                        java.util.Date read_at = rs.getTimestamp(2);
                        // With a single reading per object, the minimum, maximum, average and
                        // current value are all the same converted value.
                        double v_min = rs.getDouble(3);
                        double v_max = v_min;
                        double v_avg = v_min;
                        double value = v_min;
                        // getDouble returns 0 when the coalesced column is still SQL NULL, so a
                        // reading with no position anywhere gets coordinates 0,0.
                        double gps_x = rs.getDouble(4);
                        double gps_y = rs.getDouble(5);

                        MeasurementCollated mc = new MeasurementCollated(id_resource,slot, v_min,v_max,v_avg,value, read_at,gps_x,gps_y);
                        result.add(mc);
                    }
                }
                LOG.log(Level.INFO, "getMeasurementCollated0 {0}", result.size());
        } catch (SQLException x) {
            LOG.log(Level.WARNING,SQL_SELECT, x);
            throw x;
        }        
        return result;
    }
    
    /**
     * Same raw listing as the resource-filtered overload, but across every resource of the unit
     * the user may see. Each row's resource id is read from the result instead of taken from a
     * parameter.
     */
    public List<MeasurementCollated> getMeasurementCollated0(int id_user,int id_unit, Timestamp timestampFrom, Timestamp timestampTo) throws SQLException {
        // The where clause drops the resource filter, so rows from different resources interleave.
        // They are ordered by local-clock seconds and read time only, not grouped by resource.
        final String SQL_SELECT = "select extract(epoch from m.read_at)+ extract(timezone from m.read_at),m.read_at,raw4value(m.id_sensor,m.value,css.base,css.scale)"+
                ",COALESCE(m.gps_x,cus.gps_x),COALESCE(m.gps_y,cus.gps_y),r.id_resource "+
                " from data_resource r "+
                "   join current_sensor_catalogue csc on csc.resource=r.id_resource "+
                "   join current_sensor_status css on css.id_sensor = csc.id_sensor "+
                "   join current_unit_catalogue cuc on cuc.id_unit = css.id_unit "+
                "   join current_unit_status cus on cus.id_unit=cuc.id_unit "+
                "   join measurement m on css.id_sensor = m.id_sensor AND css.id_unit = m.id_unit "+
                "   join role_unit ru on ru.id_unit = cuc.id_unit " +
                "   join role_resource rr on rr.id_resource = r.id_resource " +
                "   join role_user rusr on rusr.role = ru.role " +
                "   join role_user rusr2 on rusr2.role = rr.role and rusr2.id_user = rusr.id_user " +
                " where rusr.id_user=? AND m.read_at > ? AND m.read_at < ? AND m.id_unit = ? "+
                "order by 1,m.read_at";
        
        ArrayList<MeasurementCollated> result = new ArrayList<>();
        try (Connection conn = sensnet.getConnection(); 
                PreparedStatement ps = conn.prepareStatement(SQL_SELECT)) {
                // Four parameters in text order: user, from, to, unit.
                int i = 1;
                ps.setInt(i++, id_user);
                ps.setTimestamp(i++, timestampFrom);
                ps.setTimestamp(i++, timestampTo);
                ps.setInt(i++, id_unit);
                LOG.log(Level.INFO, "getMeasurementCollated0 {0}", ps.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        long slot = rs.getLong(1);
                        java.util.Date read_at = rs.getTimestamp(2);
                        double v_min = rs.getDouble(3);
                        double v_max = v_min;
                        double v_avg = v_min;
                        double value = v_min;
                        double gps_x = rs.getDouble(4);
                        double gps_y = rs.getDouble(5);
                        // The resource id comes from column 6 because each row may belong to a
                        // different resource.
                        long id_resource = rs.getLong(6);

                        MeasurementCollated mc = new MeasurementCollated(id_resource, slot, v_min,v_max,v_avg,value, read_at,gps_x,gps_y);
                        result.add(mc);
                    }
                }
                LOG.log(Level.INFO, "getMeasurementCollated0 {0}", result.size());
        } catch (SQLException x) {
            LOG.log(Level.WARNING,SQL_SELECT, x);
            throw x;
        }        
        return result;
    }

    /**
     * Aggregates one resource of one unit into slots of slot_size seconds on the local clock and
     * returns one MeasurementCollated per slot. Each entry is opened with the slot's earliest
     * reading and then passed its latest reading through close.
     */
    public List<MeasurementCollated> getMeasurementCollated(int id_user,int id_unit,int id_resource, int slot_size, Timestamp timestampFrom, Timestamp timestampTo) throws SQLException {
        // The inner query x buckets readings as trunc(localSeconds / slot_size) * slot_size. With
        // slot_size 3600, a reading at local second 7250 gives trunc(2.01) * 3600 = 7200. Per slot
        // it keeps the first and last read times, the raw minimum and maximum, the average of
        // converted values and the average raw coordinates. The outer query joins back to the
        // measurement rows whose read time equals that first or last time, converts min and max
        // with raw4value, and repeats the role and range checks. A slot_size of 0 makes the
        // division fail, which surfaces as the SQLException below.
        final String SQL_SELECT = "select x.slot,m.read_at,raw4value(m.id_sensor,v_min,css.base,css.scale)"
                + ",raw4value(m.id_sensor,v_max,css.base,css.scale),v_avg,raw4value(m.id_sensor,m.value,css.base,css.scale)"
                + ",COALESCE(v_gps_x,cus.gps_x),COALESCE(v_gps_y,cus.gps_y)"
                + " from measurement m "
                + "   join current_sensor_catalogue csc on csc.id_sensor=m.id_sensor"
                + "   join data_resource dr on dr.id_resource = csc.resource"
                + "   join (select r.id_resource as id_resource,trunc((extract(epoch from mm.read_at)+ extract(timezone from mm.read_at))/ ? )* ? as slot,"
                + "     max(mm.read_at) as r_max,min(mm.read_at) as r_min,"
                + "     min(mm.value) as v_min, max(mm.value) as v_max,"
                + "     avg(raw4value(mm.id_sensor,mm.value,css.base,css.scale)) as v_avg,"
                + "     avg(mm.gps_x) as v_gps_x,"
                + "     avg(mm.gps_y) as v_gps_y"
                + "   from data_resource r"
                + "     join current_sensor_catalogue csc on csc.resource=r.id_resource"
                + "     join measurement mm on csc.id_sensor=mm.id_sensor"
                + "     join current_sensor_status css on css.id_unit=mm.id_unit and css.id_sensor=mm.id_sensor"
                + "     join current_unit_catalogue cuc on cuc.id_unit=mm.id_unit"
                + "     join role_unit ru on ru.id_unit = cuc.id_unit"
                + "     join role_resource rr on rr.id_resource = r.id_resource"
                + "     join role_user rusr on rusr.role = ru.role"
                + "     join role_user rusr2 on rusr2.role = rr.role and rusr2.id_user = rusr.id_user"
                + "   where mm.id_unit = ? AND rusr.id_user = ? AND r.id_resource= ? AND mm.read_at > ? AND mm.read_at < ?"
                + "   group by r.id_resource, trunc((extract(epoch from mm.read_at)+ extract(timezone from mm.read_at))/ ? )* ?"
                + " ) x on (m.read_at=x.r_max or m.read_at=x.r_min) and dr.id_resource=x.id_resource"
                + "   join current_sensor_status css on css.id_unit=m.id_unit and css.id_sensor=m.id_sensor"
                + "   join current_unit_catalogue cuc on cuc.id_unit=m.id_unit"
                + "   join current_unit_status cus on cus.id_unit=cuc.id_unit"
                + "   join role_unit ru on ru.id_unit = cuc.id_unit"
                + "   join role_resource rr on rr.id_resource = dr.id_resource"
                + "   join role_user rusr on rusr.role = ru.role"
                + "   join role_user rusr2 on rusr2.role = rr.role and rusr2.id_user = rusr.id_user "
                + "where m.id_unit = ? AND rusr.id_user = ? AND dr.id_resource= ? AND m.read_at > ? AND m.read_at < ? "
                + "order by 1,m.read_at";
        ArrayList<MeasurementCollated> result = new ArrayList<>();
        try (Connection conn = sensnet.getConnection(); 
                PreparedStatement ps = conn.prepareStatement(SQL_SELECT)) {
                // Fourteen placeholders, bound in text order: slot_size twice in the inner select,
                // the five inner filters, slot_size twice in the group by, then the five outer
                // filters. Adding a placeholder anywhere shifts every later index.
                int i = 1;
                ps.setInt(i++, slot_size);
                ps.setInt(i++, slot_size);
                ps.setInt(i++, id_unit);
                ps.setInt(i++, id_user);
                ps.setInt(i++, id_resource);
                ps.setTimestamp(i++, timestampFrom);
                ps.setTimestamp(i++, timestampTo);
                ps.setInt(i++, slot_size);
                ps.setInt(i++, slot_size);
                ps.setInt(i++, id_unit);
                ps.setInt(i++, id_user);
                ps.setInt(i++, id_resource);
                ps.setTimestamp(i++, timestampFrom);
                ps.setTimestamp(i++, timestampTo);
                // The query runs as the text from ps.toString() through a plain Statement, so the
                // values bound above reach the database only through that text, as the driver
                // renders it.
                try (Statement st = conn.createStatement()){

                     LOG.log(Level.INFO, "getMeasurementCollated {0}", ps.toString());
                    try (ResultSet rs = st.executeQuery(ps.toString())) {
                        
                        // Long.MIN_VALUE cannot equal a real slot, so the first row always opens a
                        // new entry.
                        long lastSlot = Long.MIN_VALUE;
                        MeasurementCollated mc = null;
                        while (rs.next()) {
                            long slot = rs.getLong(1);
                            java.util.Date read_at = rs.getTimestamp(2);
                            double v_min = rs.getDouble(3);
                            double v_max = rs.getDouble(4);

                            double v_avg = rs.getDouble(5);
                            double value = rs.getDouble(6);
                            double v_gps_x = rs.getDouble(7);
                            double v_gps_y = rs.getDouble(8);
                            // Rows come sorted by slot and then by read time, so the first row of
                            // a slot is its earliest reading and creates the entry. A slot with a
                            // single reading has equal first and last times and yields only one
                            // row.
                            if (slot != lastSlot) {
                                mc = new MeasurementCollated(id_resource,slot, v_min, v_max, v_avg, value, read_at, v_gps_x, v_gps_y);
                                result.add(mc);
                                lastSlot = slot;
                            } else {
                                // Later rows of the same slot, normally its last reading, are
                                // handed to close with their value and time. mc is already set
                                // here because the first row always takes the other branch.
                                if (mc!=null)
                                    mc.close(value,read_at);
                            }
                        }
                    }
                }
                LOG.log(Level.INFO, "getMeasurementCollated {0}", result.size());                
        } catch (SQLException x) {
            LOG.log(Level.WARNING,SQL_SELECT, x);
            throw x;
        }
        return result;
    }
    
    /**
     * Same slot aggregation as the resource-filtered overload but for every resource of the unit,
     * so entries are keyed by resource and slot together.
     */
    public List<MeasurementCollated> getMeasurementCollated(int id_user,int id_unit, int slot_size, Timestamp timestampFrom, Timestamp timestampTo) throws SQLException {
        // Both the inner group by and the outer select carry the resource id. Ordering by column 1
        // sorts by resource and then by read time, which keeps the rows of one resource and slot
        // next to each other.
        final String SQL_SELECT = "select x.id_resource,x.slot,m.read_at,raw4value(m.id_sensor,v_min,css.base,css.scale)"
                + ",raw4value(m.id_sensor,v_max,css.base,css.scale),v_avg,raw4value(m.id_sensor,m.value,css.base,css.scale)"
                + ",COALESCE(v_gps_x,cus.gps_x),COALESCE(v_gps_y,cus.gps_y)"
                + " from measurement m "
                + "   join current_sensor_catalogue csc on csc.id_sensor=m.id_sensor"
                + "   join data_resource dr on dr.id_resource = csc.resource"
                + "   join (select r.id_resource as id_resource,trunc((extract(epoch from mm.read_at)+ extract(timezone from mm.read_at))/ ? )* ? as slot,"
                + "     max(mm.read_at) as r_max,min(mm.read_at) as r_min,"
                + "     min(mm.value) as v_min, max(mm.value) as v_max,"
                + "     avg(raw4value(mm.id_sensor,mm.value,css.base,css.scale)) as v_avg,"
                + "     avg(mm.gps_x) as v_gps_x,"
                + "     avg(mm.gps_y) as v_gps_y"
                + "   from data_resource r"
                + "     join current_sensor_catalogue csc on csc.resource=r.id_resource"
                + "     join measurement mm on csc.id_sensor=mm.id_sensor"
                + "     join current_sensor_status css on css.id_unit=mm.id_unit and css.id_sensor=mm.id_sensor"
                + "     join current_unit_catalogue cuc on cuc.id_unit=mm.id_unit"
                + "     join role_unit ru on ru.id_unit = cuc.id_unit"
                + "     join role_resource rr on rr.id_resource = r.id_resource"
                + "     join role_user rusr on rusr.role = ru.role"
                + "     join role_user rusr2 on rusr2.role = rr.role and rusr2.id_user = rusr.id_user"
                + "   where mm.id_unit = ? AND rusr.id_user = ? AND mm.read_at > ? AND mm.read_at < ?"
                + "   group by r.id_resource,trunc((extract(epoch from mm.read_at)+ extract(timezone from mm.read_at))/ ? )* ?"
                + " ) x on (m.read_at=x.r_max or m.read_at=x.r_min) and dr.id_resource=x.id_resource"
                + "   join current_sensor_status css on css.id_unit=m.id_unit and css.id_sensor=m.id_sensor"
                + "   join current_unit_catalogue cuc on cuc.id_unit=m.id_unit"
                + "   join current_unit_status cus on cus.id_unit=cuc.id_unit"
                + "   join role_unit ru on ru.id_unit = cuc.id_unit"
                + "   join role_resource rr on rr.id_resource = dr.id_resource"
                + "   join role_user rusr on rusr.role = ru.role"
                + "   join role_user rusr2 on rusr2.role = rr.role and rusr2.id_user = rusr.id_user "
                + "where m.id_unit = ? AND rusr.id_user = ? AND m.read_at > ? AND m.read_at < ? "
                + "order by 1,m.read_at";
        ArrayList<MeasurementCollated> result = new ArrayList<>();
        try (Connection conn = sensnet.getConnection(); 
                PreparedStatement ps = conn.prepareStatement(SQL_SELECT)) {
                // Twelve placeholders in text order: slot_size twice, four inner filters,
                // slot_size twice in the group by, then four outer filters.
                int i = 1;
                ps.setInt(i++, slot_size);
                ps.setInt(i++, slot_size);
                ps.setInt(i++, id_unit);
                ps.setInt(i++, id_user);
                ps.setTimestamp(i++, timestampFrom);
                ps.setTimestamp(i++, timestampTo);
                ps.setInt(i++, slot_size);
                ps.setInt(i++, slot_size);
                ps.setInt(i++, id_unit);
                ps.setInt(i++, id_user);
                ps.setTimestamp(i++, timestampFrom);
                ps.setTimestamp(i++, timestampTo);
                try (Statement st = conn.createStatement()){

                     LOG.log(Level.INFO, "getMeasurementCollated {0}", ps.toString());
                    try (ResultSet rs = st.executeQuery(ps.toString())) {
                        long lastSlot = Long.MIN_VALUE;
                        // A second sentinel, so the change test sees a new resource even when two
                        // resources share a slot value.
                        long last_id_resource = Long.MIN_VALUE;
                        MeasurementCollated mc = null;
                        while (rs.next()) {
                            int j = 1;
                            // Columns are read through a running index j, starting with the
                            // resource id that this query puts first.
                            long id_resource = rs.getLong(j++);
                            long slot = rs.getLong(j++);
                            java.util.Date read_at = rs.getTimestamp(j++);
                            double v_min = rs.getDouble(j++);
                            double v_max = rs.getDouble(j++);

                            double v_avg = rs.getDouble(j++);
                            double value = rs.getDouble(j++);
                            double v_gps_x = rs.getDouble(j++);
                            double v_gps_y = rs.getDouble(j++);
                            // A new entry starts when either the slot or the resource changes. For
                            // example, rows (resource 3, slot 7200) then (resource 4, slot 7200)
                            // yield two entries even though the slot repeats.
                            if ((slot != lastSlot) || (id_resource != last_id_resource)) {
                                mc = new MeasurementCollated(id_resource,slot, v_min, v_max, v_avg, value, read_at, v_gps_x, v_gps_y);
                                result.add(mc);
                                lastSlot = slot;
                                last_id_resource = id_resource;
                            } else {
                                if (mc!=null)
                                    mc.close(value,read_at);
                            }
                        }
                    }
                }
                LOG.log(Level.INFO, "getMeasurementCollated {0}", result.size());                
        } catch (SQLException x) {
            LOG.log(Level.WARNING,SQL_SELECT, x);
            throw x;
        }
        return result;
    }
    
    /**
     * For each unit and sensor pair that the getlast relation lists for the user, returns the
     * measurement whose read time equals that relation's mr value, with its converted value and
     * coordinates.
     */
    public List<MeasurementCooked> getLastMeasurement(int id_user) throws SQLException {
        // getlast is joined on the user id as well, so that relation decides which units and
        // sensors the user sees; no role tables are joined here.
        final String SQL_SELECT = "select m.id,m.id_unit,m.id_sensor,raw4value(m.id_sensor,m.value,css.base,css.scale),"
                + "m.read_at,COALESCE(m.gps_x,cus.gps_x),COALESCE(m.gps_y,cus.gps_y),x.id_resource from measurement m "
                + "join "
                + "  getlast x on x.id_user=? AND m.id_unit=x.id_unit AND m.id_sensor=x.id_sensor and m.read_at=x.mr "
                + " join current_sensor_status css on css.id_unit=m.id_unit and css.id_sensor=m.id_sensor "
                + " join current_unit_status cus on cus.id_unit=m.id_unit";
        ArrayList<MeasurementCooked> result = new ArrayList<>();
        try (Connection conn = sensnet.getConnection(); 
                PreparedStatement ps = conn.prepareStatement(SQL_SELECT)) {
            ps.setInt(1, id_user);
            LOG.log(Level.INFO, "getLastMeasurement {0}", ps.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each row is copied into a new MeasurementCooked through its setters, and the
                    // resource id comes from getlast.
                    MeasurementCooked mc = new MeasurementCooked();
                    mc.setId(rs.getLong(1));
                    mc.setIdUnit(rs.getShort(2));
                    mc.setIdSensor(rs.getShort(3));
                    // getFloat narrows the converted value to float precision.
                    mc.setValue(rs.getFloat(4));
                    mc.setReadAt(rs.getTimestamp(5));
                    // wasNull refers to the most recent getter, and Java evaluates arguments left
                    // to right. It therefore reports whether this coordinate column was still NULL
                    // after COALESCE, in which case the getter itself returned 0.
                    mc.setGpsX(rs.getDouble(6),rs.wasNull());
                    mc.setGpsY(rs.getDouble(7),rs.wasNull());
                    mc.setIdResource(rs.getInt(8));
                    result.add(mc);
                }
            }
        } catch (SQLException x) {
            LOG.log(Level.WARNING,SQL_SELECT, x);
            throw x;
        }        
        return result;
    }
    
    /**
     * Returns the readings of one resource on one unit between two exclusive timestamps, oldest
     * first, each as a MeasurementCooked.
     */
    public List<MeasurementCooked> getUnitMeasurement(int id_user,short idUnit,int idResource, Timestamp timestampFrom, Timestamp timestampTo) throws SQLException {
        // DISTINCT applies to the whole selected row, since the parentheses only wrap the first
        // column. Identical rows produced when the user reaches the unit or resource through
        // several roles therefore collapse to one.
        final String SQL_SELECT = "select distinct(m.id),m.id_unit,m.id_sensor,raw4value(m.id_sensor,m.value,css.base,css.scale)"
                + ",m.read_at,COALESCE(m.gps_x,cus.gps_x),COALESCE(m.gps_y,cus.gps_y) "
                + "  from data_resource r "
                + "   join current_sensor_catalogue csc on csc.resource=r.id_resource "
                + "   join current_sensor_status css on css.id_sensor=csc.id_sensor " 
                + "   join current_unit_catalogue cuc on cuc.id_unit=css.id_unit "
                + "   join current_unit_status cus on cus.id_unit=cuc.id_unit "
                + "   join measurement m on css.id_sensor=m.id_sensor AND css.id_unit=m.id_unit "
                + "   join role_unit ru on ru.id_unit = cuc.id_unit "
                + "   join role_resource rr on rr.id_resource = r.id_resource "
                + "   join role_user rusr on rusr.role = ru.role "
                + "   join role_user rusr2 on rusr2.role = rr.role and rusr2.id_user = rusr.id_user "
                + " where rusr.id_user=? AND m.id_unit=? AND r.id_resource=? AND m.read_at>? AND m.read_at<? order by m.read_at";
        ArrayList<MeasurementCooked> result = new ArrayList<>();
        try (Connection conn = sensnet.getConnection(); 
                PreparedStatement ps = conn.prepareStatement(SQL_SELECT)) {
            // Bind order: user, unit as a short, resource, from, to.
            int i = 1;
            ps.setInt(i++, id_user);
            ps.setShort(i++, idUnit);
            ps.setInt(i++, idResource);
            ps.setTimestamp(i++, timestampFrom);
            ps.setTimestamp(i++, timestampTo);
            LOG.log(Level.INFO, "getUnitMeasurement {0}", ps.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    MeasurementCooked mc = new MeasurementCooked();
                    mc.setId(rs.getLong(1));
                    mc.setIdUnit(rs.getShort(2));
                    mc.setIdSensor(rs.getShort(3));
                    mc.setValue(rs.getFloat(4));
                    mc.setReadAt(rs.getTimestamp(5));
                    mc.setGpsX(rs.getDouble(6),rs.wasNull());
                    mc.setGpsY(rs.getDouble(7),rs.wasNull());
                    // The resource id is taken from the argument, since the query does not select
                    // it and every returned row matches it.
                    mc.setIdResource(idResource);
                    result.add(mc);
                }
            }
            LOG.log(Level.INFO, "getUnitMeasurement {0}", result.size());
        } catch (SQLException x) {
            LOG.log(Level.WARNING,SQL_SELECT, x);
            throw x;
        }        
        return result;
    }
    
    /**
     * Returns the newest count readings of one resource on one unit, newest first, with no time
     * range.
     */
    public List<MeasurementCooked> getUnitMeasurement(int id_user,short idUnit,int idResource, int count) throws SQLException {
        // Ordering by read time descending before the limit makes the limit keep the most recent
        // rows.
        final String SQL_SELECT = "select distinct(m.id),m.id_unit,m.id_sensor,raw4value(m.id_sensor,m.value,css.base,css.scale)"
                + ",m.read_at,COALESCE(m.gps_x,cus.gps_x),COALESCE(m.gps_y,cus.gps_y) "
                + "  from data_resource r "
                + "   join current_sensor_catalogue csc on csc.resource=r.id_resource "
                + "   join current_sensor_status css on css.id_sensor=csc.id_sensor " 
                + "   join current_unit_catalogue cuc on cuc.id_unit=css.id_unit "
                + "   join current_unit_status cus on cus.id_unit=cuc.id_unit "
                + "   join measurement m on css.id_sensor=m.id_sensor AND css.id_unit=m.id_unit "
                + "   join role_unit ru on ru.id_unit = cuc.id_unit "
                + "   join role_resource rr on rr.id_resource = r.id_resource "
                + "   join role_user rusr on rusr.role = ru.role "
                + "   join role_user rusr2 on rusr2.role = rr.role and rusr2.id_user = rusr.id_user "
                + " where rusr.id_user=? AND m.id_unit=? AND r.id_resource=?  order by m.read_at desc limit ?";
        ArrayList<MeasurementCooked> result = new ArrayList<>();
        try (Connection conn = sensnet.getConnection(); 
                PreparedStatement ps = conn.prepareStatement(SQL_SELECT)) {
            int i = 1;

            ps.setInt(i++, id_user);
            ps.setShort(i++, idUnit);
            ps.setInt(i++, idResource);
            // count fills the limit placeholder, the last one in the text.
            ps.setInt(i++, count);
            LOG.log(Level.INFO, "getUnitMeasurement {0}", ps.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    MeasurementCooked mc = new MeasurementCooked();
                    mc.setId(rs.getLong(1));
                    mc.setIdUnit(rs.getShort(2));
                    mc.setIdSensor(rs.getShort(3));
                    mc.setValue(rs.getFloat(4));
                    mc.setReadAt(rs.getTimestamp(5));
                    mc.setGpsX(rs.getDouble(6),rs.wasNull());
                    mc.setGpsY(rs.getDouble(7),rs.wasNull());
                    mc.setIdResource(idResource);
                    result.add(mc);
                }
            }
            LOG.log(Level.INFO, "getUnitMeasurement {0}", result.size());
        } catch (SQLException x) {
            LOG.log(Level.WARNING,SQL_SELECT, x);
            throw x;
        }        
        return result;
    }
    
    /**
     * Returns the earliest and latest read time per resource for the user, as listed by the
     * getdaterange relation.
     */
    public List<ResourceDateRange> getResourceDateRange(int id_user) throws SQLException
    {
        // The user filter is applied to getdaterange directly. Its own columns supply the range,
        // and no role tables are joined.
        final String SQL_SELECT = "select r.id_resource, r.min_read_at, r.max_read_at "+
                " from getdaterange r "+
                " where r.id_user=?";
        ArrayList<ResourceDateRange> result = new ArrayList<>();
        try (Connection conn = sensnet.getConnection(); 
                PreparedStatement ps = conn.prepareStatement(SQL_SELECT)) {
            ps.setInt(1, id_user);
            LOG.log(Level.INFO, "getResourceDateRange {0}", ps.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // One ResourceDateRange is built per row from the resource id and the two
                    // timestamps.
                    result.add(new ResourceDateRange(rs.getInt(1),rs.getTimestamp(2),rs.getTimestamp(3)));
                }
            }
        } catch (Throwable x) {
            // The catch takes Throwable, so runtime errors are logged too. The rethrow still
            // compiles against throws SQLException because Java rethrows only the checked types
            // the try block can raise.
            LOG.log(Level.WARNING,SQL_SELECT, x);
            throw x;
        }        
        return result;
    }
}
