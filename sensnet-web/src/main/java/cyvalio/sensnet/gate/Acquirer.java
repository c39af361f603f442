/*
 * Inserts measurement rows for one unit in a single JDBC batch per call, one row per non-null
 * gauge, all sharing the call's unit id and timestamp; the second overload also writes GPS
 * coordinates to every row. Each call takes its own connection and prepared statement, and
 * try-with-resources closes them. The result is the number of batch entries the driver reports as
 * done. An SQLException does not reach the caller: it is logged, its chained exceptions are joined
 * into one text, and that text is posted to the message logger together with the call's inputs.
 */
package cyvalio.sensnet.gate;

import cyvalio.sensnet.core.Gauge;
import cyvalio.sensnet.util.Conversion;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.sql.DataSource;

/**
 * <p>
 * EJB storing raw measurements into the database.
 */
@Stateless
public class Acquirer {

    /**
     * Receives one post for each failed store, holding the call's inputs and the joined exception
     * text.
     */
    @EJB private MessageLogger messageLogger;
    
        
    /**
     * Every store call takes a new connection from this pool and returns it when the try block
     * ends.
     */
    @Resource(lookup = "java:app/jdbc/sensnet")    
    private DataSource sensnet;
    
    private final static Logger LOG = Logger.getLogger(Acquirer.class.getName() );
    /**
     * Placeholder order matches the parameter indexes below: unit, sensor, value, timestamp, then
     * tag at index 5.
     */
    private final static String SQL_ACQUIRER = "INSERT INTO measurement (id_unit,id_sensor,value,read_at,tag) VALUES (?,?,?,?,?)";
    /**
     * Same columns with gps_x and gps_y at indexes 5 and 6, which moves the tag to index 7.
     */
    private final static String SQL_ACQUIRER_GPS = "INSERT INTO measurement (id_unit,id_sensor,value,read_at,gps_x,gps_y,tag) VALUES (?,?,?,?,?,?,?)";

    /**
     * 
     * Store measurement unit for gauges the unit is aware of in this particualr moment.
     * 
     * @param unit_id identification of measurment unit
     * @param utc time of measurement in UTC ms
     * @param gauge list of gauges
     * 
     * @return number of successfully stored measurements
     */    
     public int store(final short unit_id,final long utc,final Gauge[] gauge)
    {
        
        // Counts batch entries whose update count is zero or more, or SUCCESS_NO_INFO. It stays 0
        // when the connection, prepare or batch throws.
        int processed_items=0;

        try ( Connection conn = sensnet.getConnection();
             PreparedStatement ps = conn.prepareStatement(SQL_ACQUIRER); )
        {
            
            // The gauge array must not be null: the for-each loop would throw
            // NullPointerException, and only SQLException is caught.
            for(Gauge item:gauge){
                
                // Null entries add no row. For [g1, null, g2] the batch holds 2 entries, so the
                // result is at most 2, not the array length.
                if (item!=null)
                {
                    ps.setShort(1,unit_id);
                    ps.setShort(2,item.getGaugeId());
                    ps.setFloat(3,item.getFloatValue());  
                    // Every row gets the same instant, with utc read as milliseconds since the
                    // epoch.
                    ps.setTimestamp(4, new Timestamp(utc));
                    
                    // A gauge with no tag is stored with tag 0.
                    if (item.getTag()==null)
                        ps.setInt(5, 0);
                    else
                        ps.setInt(5, item.getTag());
                    
                    ps.addBatch();
                    
                }
            }    
                            
            // Returns one update count per added row, in the order the rows were added.
            int[] counts = ps.executeBatch();

            for(int i:counts){
                // EXECUTE_FAILED (-3) is not counted; SUCCESS_NO_INFO (-2) is a stored row whose
                // count the driver does not give.
                if (i>=0 || i==Statement.SUCCESS_NO_INFO) processed_items++;
            }              
        } 
        catch (SQLException ex) 
        {
            LOG.log(Level.SEVERE,"cannot get DB connection",ex);     
            
            // A batch failure can carry more exceptions through getNextException. Joining them
            // gives one comma-separated text, such as "e1,e2", so no cause is lost.
            StringBuilder sb = new StringBuilder(ex.toString());
            SQLException subex=ex.getNextException();
            while(subex!=null){
                sb.append(',').append(subex.toString());
                subex=subex.getNextException();
            }
            // The record repeats the raw inputs and a readable form of utc, so the failed batch
            // can be seen in the message log.
            messageLogger.post("unitId="+unit_id+", time="+utc+"["+Conversion.utc2string(utc)+"], gauge="+Arrays.toString(gauge),"acquirer shouts "+sb.toString());
        }
        finally{
            // Runs on success and on failure alike, so a failed call is also logged, with a count
            // of 0.
            LOG.log(Level.INFO,"unitId {0} added {1} measurement(s)",new Object[]{unit_id,processed_items});
        }

        return processed_items;
    }
    
    
    /**
     * Works the same as the overload above, but every row also gets the coordinates passed here.
     */
    public int store(final short unitId,final long utc,final Gauge[] gauge,final float gps_x,final float gps_y )
    {
        int processed_items=0;

        try ( Connection conn = sensnet.getConnection();
             PreparedStatement ps = conn.prepareStatement(SQL_ACQUIRER_GPS); )
        {
            
            for(Gauge item:gauge){
                
                if (item!=null)
                {
                    ps.setShort(1,unitId);
                    ps.setShort(2,item.getGaugeId());
                    ps.setFloat(3,item.getFloatValue());  
                    ps.setTimestamp(4, new Timestamp(utc));
                    // The float coordinates are widened to double for the bind; the value does not
                    // change.
                    ps.setDouble(5, gps_x);
                    ps.setDouble(6, gps_y);
                    
                    if (item.getTag()==null)
                        ps.setInt(7, 0);
                    else
                        ps.setInt(7, item.getTag());                    
                    
                    ps.addBatch();
                }
            }    
                            
            int[] counts = ps.executeBatch();

            for(int i:counts){
                if (i>=0 || i==Statement.SUCCESS_NO_INFO) processed_items++;
            }              
        } 
        catch (SQLException ex) 
        {
            // Failure handling matches the overload above, and the posted record also includes
            // both coordinates.
            LOG.log(Level.SEVERE,"cannot get DB connection",ex);    
            
            StringBuilder sb = new StringBuilder(ex.toString());
            SQLException subex=ex.getNextException();
            while(subex!=null){
                sb.append(',').append(subex.toString());
                subex=subex.getNextException();
            }
            messageLogger.post("unitId="+unitId+", time="+utc+"["+Conversion.utc2string(utc)+"], gauge="+Arrays.toString(gauge)+", gps_x="+gps_x+", gps_y="+gps_y,"acquirer shouts "+sb.toString());    
        }
        finally{
            LOG.log(Level.INFO,"unitId {0} added {1} measurement(s)",new Object[]{unitId,processed_items});
        }

        return processed_items;        
    }    

}
