/*
 * JAXB-mapped unit record, written as a `unit` element with idUnit and the optional coordinates as
 * attributes and the description as text. Equality and hash consider idUnit only, so two units
 * with the same id but different positions count as one in a HashSet. Setters for the nullable
 * fields take a wasNull flag that forces null in place of the passed value.
 */
package cyvalio.sensnet.api.entity.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "unit")
@XmlAccessorType(XmlAccessType.FIELD)
public class UnitExport {
    
    @XmlAttribute protected short idUnit;
    @XmlValue protected String description;
    /**
     * Nullable; when null, JAXB leaves the gpsX attribute out of the element.
     */
    @XmlAttribute protected Double gpsX;
    @XmlAttribute protected Double gpsY;

    @Override
    public int hashCode() {
        int hash = 3;
        // Only idUnit contributes, matching equals; for example, idUnit 2 gives 269.
        hash = 89 * hash + this.idUnit;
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
        final UnitExport other = (UnitExport) obj;
        if (this.idUnit != other.idUnit) {
            return false;
        }
        return true;
    }

    public short getIdUnit() {
        return idUnit;
    }

    public String getDescription() {
        return description;
    }

    public Double getGpsX() {
        return gpsX;
    }

    public Double getGpsY() {
        return gpsY;
    }

    public void setIdUnit(short idUnit) {
        this.idUnit = idUnit;
    }

    public void setDescription(String description, boolean wasNull) {
        this.description = wasNull ? null : description;
    }
    
    /**
     * When wasNull is true the double argument is ignored and the coordinate becomes null.
     */
    public void setGpsX(double gpsX, boolean wasNull) {
        this.gpsX = wasNull ? null : gpsX;
    }

    public void setGpsY(double gpsY, boolean wasNull) {
        this.gpsY = wasNull ? null : gpsY;
    }

    @Override
    public String toString() {
        return "UnitExport{" + "idUnit=" + idUnit + ", description=" + description + ", gpsX=" + gpsX + ", gpsY=" + gpsY + '}';
    }

}
