/*
 * Holds one measurement row, filled field by field through setters and serialised by JAXB as
 * attributes of a measurementCooked element. The GPS coordinates are boxed, so an absent position
 * is kept as null rather than zero.
 */
package cyvalio.sensnet.api.entity;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "measurementCooked")
@XmlAccessorType(XmlAccessType.FIELD)
public class MeasurementCooked
{

    @XmlAttribute
    protected long id;

    @XmlAttribute
    protected short idUnit;

    @XmlAttribute
    protected short idSensor;

    @XmlAttribute
    protected int idResource;

    @XmlAttribute
    protected float value;

    @XmlAttribute
    protected Date readAt;

    @XmlAttribute
    protected Double gpsX;

    @XmlAttribute
    protected Double gpsY;

    public void setId(long id)
    {
        this.id = id;
    }

    public void setIdUnit(short idUnit)
    {
        this.idUnit = idUnit;
    }

    public void setIdSensor(short idSensor)
    {
        this.idSensor = idSensor;
    }

    public void setIdResource(int idResource)
    {
        this.idResource = idResource;
    }

    public void setValue(float value)
    {
        this.value = value;
    }

    public void setReadAt(Date readAt)
    {
        this.readAt = readAt;
    }

    /**
     * Takes a primitive reading together with a flag saying the source value was missing. When the
     * flag is set, the stored value becomes null instead of the number, and JAXB writes no gpsX
     * attribute for a null field.
     */
    public void setGpsX(double gpsX, boolean wasNull)
    {
        this.gpsX = wasNull ? null : gpsX;
    }

    /**
     * Applies the same null rule as setGpsX, but to gpsY. The two flags are independent, so one
     * coordinate can be null while the other holds a number.
     */
    public void setGpsY(double gpsY, boolean wasNull)
    {
        this.gpsY = wasNull ? null : gpsY;
    }

    @Override
    public String toString()
    {
        return "MeasurementCooked{" +
                "id=" + id +
                ", idUnit=" + idUnit +
                ", idSensor=" + idSensor +
                ", idResource=" + idResource +
                ", value=" + value +
                ", readAt=" + readAt +
                ", gpsX=" + gpsX +
                ", gpsY=" + gpsY +
                '}';
    }
}
