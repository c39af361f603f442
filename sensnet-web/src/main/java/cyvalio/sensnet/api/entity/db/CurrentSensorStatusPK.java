/*
 * Embeddable composite key that names one status row by its unit id and sensor id, both non-null
 * short columns. It is serializable, as JPA requires of key classes, and it compares and hashes by
 * those two shorts only.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

@Embeddable
public class CurrentSensorStatusPK implements Serializable {
    private static final long serialVersionUID = 1215323184300704269L;
    @Basic(optional = false)
    @NotNull
    @Column(name = "id_unit", nullable = false)
    private short idUnit;
    @Basic(optional = false)
    @NotNull
    @Column(name = "id_sensor", nullable = false)
    private short idSensor;

    /**
     * JPA requires a no-argument constructor; both parts start at 0.
     */
    public CurrentSensorStatusPK() {
    }

    public CurrentSensorStatusPK(short idUnit, short idSensor) {
        this.idUnit = idUnit;
        this.idSensor = idSensor;
    }

    public short getIdUnit() {
        return idUnit;
    }

    public void setIdUnit(short idUnit) {
        this.idUnit = idUnit;
    }

    public short getIdSensor() {
        return idSensor;
    }

    public void setIdSensor(short idSensor) {
        this.idSensor = idSensor;
    }

    @Override
    public int hashCode() {
        // Adds the two ids, so unit 1 with sensor 2 hashes to 3, the same as unit 2 with sensor 1.
        // Equals still tells such keys apart by comparing each part separately.
        int hash = 0;
        hash += (int) idUnit;
        hash += (int) idSensor;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CurrentSensorStatusPK)) {
            return false;
        }
        CurrentSensorStatusPK other = (CurrentSensorStatusPK) object;
        if (this.idUnit != other.idUnit) {
            return false;
        }
        if (this.idSensor != other.idSensor) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.CurrentSensorStatusPK[ idUnit=" + idUnit + ", idSensor=" + idSensor + " ]";
    }
    
}
