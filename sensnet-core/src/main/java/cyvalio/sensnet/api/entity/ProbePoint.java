/*
 * Represents a single probe reading that JAXB marshals as a probe element. The value is the
 * element's text content, and id and the coordinates are attributes. For example, id 4 with value
 * 1.5 gives a probe element whose text is 1.5.
 */
package cyvalio.sensnet.api.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "probe")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProbePoint
{

    @XmlAttribute
    public int id;

    @XmlValue
    public float value;

    @XmlAttribute
    public double gpsX;

    @XmlAttribute
    public double gpsY;

    /**
     * Kept for JAXB, which needs a no-argument constructor to build instances when unmarshalling.
     */
    public ProbePoint()
    {
    }

    public ProbePoint(int id, float value, double gpsX, double gpsY)
    {
        this.id = id;
        this.value = value;
        this.gpsX = gpsX;
        this.gpsY = gpsY;
    }

    @Override
    public String toString()
    {
        return "ProbePoint{" +
                "id=" + id +
                ", value=" + value +
                ", gpsX=" + gpsX +
                ", gpsY=" + gpsY +
                '}';
    }
}
