/*
 * Persistent GPS position record for a unit, stored in unit_position and exportable as XML. Each
 * row holds coordinates plus the times they were read and received, and it must point to a
 * CurrentUnitCatalogue through id_unit. The database assigns recordNumber on insert, and equality
 * and hashing rely on that key alone.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "unit_position")
@XmlRootElement
@NamedQueries({
    // The named queries match exact values; findByGpsX and findByGpsY compare doubles for strict
    // equality, so a coordinate must match bit for bit.
    @NamedQuery(name = "UnitPosition.findAll", query = "SELECT u FROM UnitPosition u"),
    @NamedQuery(name = "UnitPosition.findByGpsX", query = "SELECT u FROM UnitPosition u WHERE u.gpsX = :gpsX"),
    @NamedQuery(name = "UnitPosition.findByGpsY", query = "SELECT u FROM UnitPosition u WHERE u.gpsY = :gpsY"),
    @NamedQuery(name = "UnitPosition.findByReadAt", query = "SELECT u FROM UnitPosition u WHERE u.readAt = :readAt"),
    @NamedQuery(name = "UnitPosition.findByReceivedAt", query = "SELECT u FROM UnitPosition u WHERE u.receivedAt = :receivedAt"),
    @NamedQuery(name = "UnitPosition.findByRecordNumber", query = "SELECT u FROM UnitPosition u WHERE u.recordNumber = :recordNumber")})
public class UnitPosition implements Serializable {
    private static final long serialVersionUID = 1L;
    // A primitive double, so @NotNull is always met and an unset coordinate is persisted as 0.0.
    @Basic(optional = false)
    @NotNull
    @Column(name = "gps_x", nullable = false)
    private double gpsX;
    @Basic(optional = false)
    @NotNull
    @Column(name = "gps_y", nullable = false)
    private double gpsY;
    // Stored with TIMESTAMP precision, which keeps both the date and the time of day.
    @Basic(optional = false)
    @NotNull
    @Column(name = "read_at", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date readAt;
    @Basic(optional = false)
    @NotNull
    @Column(name = "received_at", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date receivedAt;
    // With IDENTITY the value stays null until the insert is flushed.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "record_number", nullable = false)
    private Long recordNumber;
    // Required join to the unit catalogue's id_unit column; no constructor sets it, so setIdUnit
    // must be called before persisting.
    @JoinColumn(name = "id_unit", referencedColumnName = "id_unit", nullable = false)
    @ManyToOne(optional = false)
    private CurrentUnitCatalogue idUnit;

    public UnitPosition() {
    }

    public UnitPosition(Long recordNumber) {
        this.recordNumber = recordNumber;
    }

    // Sets all basic columns but leaves idUnit unset.
    public UnitPosition(Long recordNumber, double gpsX, double gpsY, Date readAt, Date receivedAt) {
        this.recordNumber = recordNumber;
        this.gpsX = gpsX;
        this.gpsY = gpsY;
        this.readAt = readAt;
        this.receivedAt = receivedAt;
    }

    public double getGpsX() {
        return gpsX;
    }

    public void setGpsX(double gpsX) {
        this.gpsX = gpsX;
    }

    public double getGpsY() {
        return gpsY;
    }

    public void setGpsY(double gpsY) {
        this.gpsY = gpsY;
    }

    public Date getReadAt() {
        return readAt;
    }

    public void setReadAt(Date readAt) {
        this.readAt = readAt;
    }

    public Date getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(Date receivedAt) {
        this.receivedAt = receivedAt;
    }

    public Long getRecordNumber() {
        return recordNumber;
    }

    public void setRecordNumber(Long recordNumber) {
        this.recordNumber = recordNumber;
    }

    public CurrentUnitCatalogue getIdUnit() {
        return idUnit;
    }

    public void setIdUnit(CurrentUnitCatalogue idUnit) {
        this.idUnit = idUnit;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Long.hashCode folds the high and low 32 bits together, so record 5 hashes to 5; the hash
        // is 0 while recordNumber is null and changes once the database assigns it.
        hash += (recordNumber != null ? recordNumber.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UnitPosition)) {
            return false;
        }
        UnitPosition other = (UnitPosition) object;
        // A null recordNumber matches only another null, so two unsaved positions compare equal
        // until their keys are assigned.
        if ((this.recordNumber == null && other.recordNumber != null) || (this.recordNumber != null && !this.recordNumber.equals(other.recordNumber))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.UnitPosition[ recordNumber=" + recordNumber + " ]";
    }
    
}
