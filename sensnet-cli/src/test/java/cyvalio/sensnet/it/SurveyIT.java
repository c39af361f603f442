package cyvalio.sensnet.it;

import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Survey through the unit tool: measurements stored with their sensors' tags and the position.
 */
public class SurveyIT {

    @BeforeClass
    public static void server() throws Exception {
        SensnetServer.start();
    }

    /**
     * The tag comes from the unit's sensor; a sensor the unit lacks keeps none (stored as 0); a
     * negative gauge id is a bad reading, stored with tag -1 and value 0.
     */
    @Test
    public void measurementsStoredWithTagsAndPosition() throws Exception {
        Units.deploy((short) 620);
        Units.sql("UPDATE current_sensor_status SET tag = 7 WHERE id_unit = 620"); // no API sets it
        assertEquals("3", Units.survey((short) 620, "261217121000", "-D61=21", "-D62=4", "-D-3=9", "-D14=49.5", "-D15=16.25"));
        assertEquals("1", Units.survey((short) 620, "261217121500", "-D61=22"));
        assertEquals("a time of 13 digits is not posted", "", Units.survey((short) 620, "2612171220001", "-D61=23"));
        assertEquals("12:10 -3 0 -1 49.5 16.25|12:10 61 21 7 49.5 16.25|12:10 62 4 0 49.5 16.25|12:15 61 22 7 null null",
                Units.sql("SELECT to_char(read_at AT TIME ZONE 'UTC', 'HH24:MI'), id_sensor, value, tag, gps_x, gps_y"
                        + " FROM measurement WHERE id_unit = 620 ORDER BY read_at, id_sensor"));
    }
}
