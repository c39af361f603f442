/*
 * JAXB-mapped sensor record, written as a `sensor` element with idSensor and resource as
 * attributes and the description as text. Equality and hash use idSensor only, so sets of these
 * hold one entry per sensor id. The resource field is an int like DataResourceExport.idResource.
 */
package cyvalio.sensnet.api.entity.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "sensor")
@XmlAccessorType(XmlAccessType.FIELD)
public class SensorExport {
    
    @XmlAttribute protected short idSensor;
    @XmlValue protected String description;
    @XmlAttribute protected int resource;
    
    @Override
    public int hashCode() {
        int hash = 3;
        // The short is widened to int before the addition; for example, idSensor -1 gives 267-1 =
        // 266, and equal ids always give equal hashes.
        hash = 89 * hash + this.idSensor;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SensorExport other = (SensorExport) obj;
        if (this.idSensor != other.idSensor) {
            return false;
        }
        return true;
    }

    public short getIdSensor() {
        return idSensor;
    }

    public String getDescription() {
        return description;
    }

    public int getResource() {
        return resource;
    }

    public void setIdSensor(short idSensor) {
        this.idSensor = idSensor;
    }

    /**
     * A true wasNull discards the passed string and stores null.
     */
    public void setDescription(String description, boolean wasNull) {
        this.description = wasNull ? null : description;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    @Override
    public String toString() {
        return "SensorExport{" + "idSensor=" + idSensor + ", description=" + description + ", resource=" + resource + '}';
    }

}
