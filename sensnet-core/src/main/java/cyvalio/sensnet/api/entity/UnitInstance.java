/*
 * Describes one unit by id, position and description for XML output. The id and coordinates are
 * attributes, and the description is a child element marked required. The coordinates are boxed,
 * so a missing position stays null.
 */
package cyvalio.sensnet.api.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "unitInstance")
@XmlAccessorType(XmlAccessType.FIELD)
public class UnitInstance
{

    @XmlAttribute
    protected short idUnit;

    @XmlAttribute
    protected Double gpsX;

    @XmlAttribute
    protected Double gpsY;

    /**
     * Marked required for the XML mapping, but setDescription does no check, so null can still be
     * stored here.
     */
    @XmlElement(required = true)
    protected String description;

    public short getIdUnit()
    {
        return idUnit;
    }

    public void setIdUnit(short idUnit)
    {
        this.idUnit = idUnit;
    }

    /**
     * When wasNull is true, null is stored in place of the given number, which keeps a missing
     * coordinate distinct from 0.0.
     */
    public void setGpsX(double gpsX, boolean wasNull)
    {
        this.gpsX = wasNull ? null : gpsX;
    }

    public void setGpsY(double gpsY, boolean wasNull)
    {
        this.gpsY = wasNull ? null : gpsY;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    @Override
    public String toString()
    {
        return "UnitInstance{" +
                "idUnit=" + idUnit +
                ", gpsX=" + gpsX +
                ", gpsY=" + gpsY +
                ", description=" + description +
                '}';
    }
}
