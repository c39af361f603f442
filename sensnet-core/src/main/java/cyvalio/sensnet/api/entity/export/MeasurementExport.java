/*
 * JAXB-mapped single reading, written as a `measurement` element whose text is the float value and
 * whose attributes are id, unit, sensor, read time and coordinates. The class defines no equals or
 * hashCode, so two instances are equal only if they are the same object; ExportBag keeps these in
 * a list rather than a set. The coordinate setters take a wasNull flag so that a missing
 * coordinate is stored as null.
 */
package cyvalio.sensnet.api.entity.export;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "measurement")
@XmlAccessorType(XmlAccessType.FIELD)
public class MeasurementExport {
    
    @XmlAttribute protected long id;
    @XmlAttribute protected short idUnit;
    @XmlAttribute protected short idSensor;
    /**
     * The reading is the element text, written in JAXB's float form, e.g. 21.5.
     */
    @XmlValue protected float value;
    @XmlAttribute protected Date readAt;
    /**
     * Boxed Double so that a missing coordinate can be null; JAXB writes no attribute for a null
     * field.
     */
    @XmlAttribute protected Double gpsX;
    @XmlAttribute protected Double gpsY;

    public long getId() {
        return id;
    }

    public short getIdUnit() {
        return idUnit;
    }

    public short getIdSensor() {
        return idSensor;
    }

    public float getValue() {
        return value;
    }

    public Date getReadAt() {
        return readAt;
    }
    
    public Double getGpsX() {
        return gpsX;
    }

    public Double getGpsY() {
        return gpsY;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIdUnit(short idUnit) {
        this.idUnit = idUnit;
    }

    public void setIdSensor(short idSensor) {
        this.idSensor = idSensor;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setReadAt(Date readAt) {
        this.readAt = readAt;
    }
    
    /**
     * With wasNull true, gpsX is ignored and null is stored; otherwise the primitive is boxed.
     */
    public void setGpsX(double gpsX, boolean wasNull) {
        this.gpsX = wasNull ? null : gpsX;
    }

    public void setGpsY(double gpsY, boolean wasNull) {
        this.gpsY = wasNull ? null : gpsY;
    }

    @Override
    public String toString() {
        return "MeasurementExport{" + "id=" + id + ", idUnit=" + idUnit + ", idSensor=" + idSensor + ", value=" + value + ", readAt=" + readAt + ", gpsX=" + gpsX + ", gpsY=" + gpsY + '}';
    }
    
}
