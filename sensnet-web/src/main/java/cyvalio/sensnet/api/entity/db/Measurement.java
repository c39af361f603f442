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
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One raw value of a sensor of a unit. Acquirer inserts the rows with plain SQL and leaves id and
 * received_at to the database.
 */
@Entity
@Table(name = "measurement")
@XmlRootElement
public class Measurement implements Serializable {

    private static final long serialVersionUID = 1L;
    // IDENTITY means the database supplies the value on insert. The export uses the ids as a
    // visible range (lowest and highest id).
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id", nullable = false)
    private Long id;
    // The raw value; raw4value converts it with the sensor status base and scale.
    @Basic(optional = false)
    @NotNull
    @Column(name = "value", nullable = false)
    private Float value;
    // read_at is timestamptz in the schema: the queries extract its timezone.
    @Basic(optional = false)
    @NotNull
    @Column(name = "read_at", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date readAt;
    @Column(name = "received_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date receivedAt;
    @Column(name = "tag")
    private Integer tag;
    // The position only when the survey packet carried GPS; the SQL falls back to the unit status
    // position otherwise.
    @Column(name = "gps_x")
    private Double gpsX;
    @Column(name = "gps_y")
    private Double gpsY;
    @JoinColumn(name = "id_unit", referencedColumnName = "id_unit", nullable = false)
    @ManyToOne(optional = false)
    private CurrentUnitCatalogue idUnit;
    @JoinColumn(name = "id_sensor", referencedColumnName = "id_sensor", nullable = false)
    @ManyToOne(optional = false)
    private CurrentSensorCatalogue idSensor;

    public Measurement() {
    }

    public Measurement(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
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

    public Integer getTag() {
        return tag;
    }

    public void setTag(Integer tag) {
        this.tag = tag;
    }

    public Double getGpsX() {
        return gpsX;
    }

    public void setGpsX(Double gpsX) {
        this.gpsX = gpsX;
    }

    public Double getGpsY() {
        return gpsY;
    }

    public void setGpsY(Double gpsY) {
        this.gpsY = gpsY;
    }

    public CurrentUnitCatalogue getIdUnit() {
        return idUnit;
    }

    public void setIdUnit(CurrentUnitCatalogue idUnit) {
        this.idUnit = idUnit;
    }

    public CurrentSensorCatalogue getIdSensor() {
        return idSensor;
    }

    public void setIdSensor(CurrentSensorCatalogue idSensor) {
        this.idSensor = idSensor;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Measurement)) {
            return false;
        }
        Measurement other = (Measurement) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.Measurement[ id=" + id + " ]";
    }

}
