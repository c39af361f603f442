/*
 * Carries one aggregated measurement window for a resource and slot, mapped by JAXB field access
 * with every field as an attribute. The nine-argument constructor opens the window from a single
 * value and date, and close later records the final value and time. Until close is called, the
 * closing fields mirror the opening ones.
 */
package cyvalio.sensnet.api.entity;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "measurementCollated")
@XmlAccessorType(XmlAccessType.FIELD)
public class MeasurementCollated
{

    @XmlAttribute
    protected long id_resource;

    @XmlAttribute
    protected long slot;

    @XmlAttribute
    protected double v_min;

    @XmlAttribute
    protected double v_max;

    @XmlAttribute
    protected double v_avg;

    @XmlAttribute
    protected double v_open;

    @XmlAttribute
    protected double v_close;

    @XmlAttribute
    protected double gps_x;

    @XmlAttribute
    protected double gps_y;

    @XmlAttribute
    protected Date close_date;

    @XmlAttribute
    protected Date open_date;

    public MeasurementCollated()
    {
    }

    /**
     * Seeds v_close and close_date from the opening value and date, so a window that is never
     * closed still reports a closing point equal to its opening. For example, opening with 3.5 at
     * time t makes toString show v_open=3.5, v_close=3.5 and close_date=t.
     */
    public MeasurementCollated(long id_resource, long slot, double v_min, double v_max, double v_avg, double v_open, Date open_date, double gps_x, double gps_y)
    {
        this.id_resource = id_resource;
        this.slot = slot;
        this.v_min = v_min;
        this.v_max = v_max;
        this.v_avg = v_avg;
        this.v_close = v_open;
        this.v_open = v_open;
        this.close_date = open_date;
        this.open_date = open_date;
        this.gps_x = gps_x;
        this.gps_y = gps_y;
    }

    /**
     * Overwrites only the closing value and date. v_min, v_max and v_avg stay as given to the
     * constructor, so keeping them current is up to the caller.
     */
    public void close(double v_close, Date close_date)
    {
        this.v_close = v_close;
        this.close_date = close_date;
    }

    @Override
    public String toString()
    {
        return "MeasurementCollated{" +
                "id_resource=" + id_resource +
                ", slot=" + slot +
                ", v_min=" + v_min +
                ", v_max=" + v_max +
                ", v_avg=" + v_avg +
                ", v_open=" + v_open +
                ", v_close=" + v_close +
                ", gps_x=" + gps_x +
                ", gps_y=" + gps_y +
                ", close_date=" + close_date +
                ", open_date=" + open_date +
                '}';
    }
}
