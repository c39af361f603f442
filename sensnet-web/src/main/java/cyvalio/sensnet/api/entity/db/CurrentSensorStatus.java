/*
 * Holds the current reading state for one sensor on one unit, keyed by the embedded pair of unit
 * id and sensor id. Each row stores an integer value and tag plus two double factors, base and
 * scale, and all four columns are required. The unit and sensor links reuse the key columns
 * read-only, so the key object alone decides which unit and sensor a row belongs to. Queries
 * filter on either key part or on any stored column, and equality and hashing come from the key.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "current_sensor_status")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "CurrentSensorStatus.findAll", query = "SELECT c FROM CurrentSensorStatus c"),
    @NamedQuery(name = "CurrentSensorStatus.findByIdUnit", query = "SELECT c FROM CurrentSensorStatus c WHERE c.currentSensorStatusPK.idUnit = :idUnit"),
    @NamedQuery(name = "CurrentSensorStatus.findByIdSensor", query = "SELECT c FROM CurrentSensorStatus c WHERE c.currentSensorStatusPK.idSensor = :idSensor"),
    @NamedQuery(name = "CurrentSensorStatus.findByValue", query = "SELECT c FROM CurrentSensorStatus c WHERE c.value = :value"),
    @NamedQuery(name = "CurrentSensorStatus.findByBase", query = "SELECT c FROM CurrentSensorStatus c WHERE c.base = :base"),
    @NamedQuery(name = "CurrentSensorStatus.findByScale", query = "SELECT c FROM CurrentSensorStatus c WHERE c.scale = :scale"),
    @NamedQuery(name = "CurrentSensorStatus.findByTag", query = "SELECT c FROM CurrentSensorStatus c WHERE c.tag = :tag")})
public class CurrentSensorStatus implements Serializable { 
    private static final long serialVersionUID = 1L;
    // Composite key of id_unit and id_sensor. It must be set before persisting, since neither
    // relation below can write those columns.
    @EmbeddedId
    protected CurrentSensorStatusPK currentSensorStatusPK;
    // NotNull cannot fail on these primitives because they can never be null. An entity built only
    // from its key keeps value, base, scale and tag at 0 until they are set.
    @Basic(optional = false)
    @NotNull
    @Column(name = "value", nullable = false)
    private int value;
    @Basic(optional = false)
    @NotNull
    @Column(name = "base", nullable = false)
    private double base;
    @Basic(optional = false)
    @NotNull
    @Column(name = "scale", nullable = false)
    private double scale;
    @Basic(optional = false)
    @NotNull
    @Column(name = "tag", nullable = false)
    private int tag;
    // Read-only view of id_sensor: insertable and updatable are false, so
    // setCurrentSensorCatalogue does not change the stored sensor id. To move the row to another
    // sensor, change the key instead.
    @JoinColumn(name = "id_sensor", referencedColumnName = "id_sensor", nullable = false, insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private CurrentSensorCatalogue currentSensorCatalogue;
    // The same rule holds for id_unit, whose stored value also comes only from the embedded key.
    @JoinColumn(name = "id_unit", referencedColumnName = "id_unit", nullable = false, insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private CurrentUnitCatalogue currentUnitCatalogue;

    public CurrentSensorStatus() {
    }

    public CurrentSensorStatus(CurrentSensorStatusPK currentSensorStatusPK) {
        this.currentSensorStatusPK = currentSensorStatusPK;
    }

    public CurrentSensorStatus(CurrentSensorStatusPK currentSensorStatusPK, int value, double base, double scale, int tag) {
        this.currentSensorStatusPK = currentSensorStatusPK;
        this.value = value;
        this.base = base;
        this.scale = scale;
        this.tag = tag;
    }

    // Builds the key from the two ids; for example, new CurrentSensorStatus((short) 3, (short) 7)
    // gets key unit 3, sensor 7, with value, base, scale and tag all 0.
    public CurrentSensorStatus(short idUnit, short idSensor) {
        this.currentSensorStatusPK = new CurrentSensorStatusPK(idUnit, idSensor);
    }

    public CurrentSensorStatusPK getCurrentSensorStatusPK() {
        return currentSensorStatusPK;
    }

    public void setCurrentSensorStatusPK(CurrentSensorStatusPK currentSensorStatusPK) {
        this.currentSensorStatusPK = currentSensorStatusPK;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public double getBase() {
        return base;
    }

    public void setBase(double base) {
        this.base = base;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public CurrentSensorCatalogue getCurrentSensorCatalogue() {
        return currentSensorCatalogue;
    }

    public void setCurrentSensorCatalogue(CurrentSensorCatalogue currentSensorCatalogue) {
        this.currentSensorCatalogue = currentSensorCatalogue;
    }

    public CurrentUnitCatalogue getCurrentUnitCatalogue() {
        return currentUnitCatalogue;
    }

    public void setCurrentUnitCatalogue(CurrentUnitCatalogue currentUnitCatalogue) {
        this.currentUnitCatalogue = currentUnitCatalogue;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // Delegates to the key's hash, so two statuses for the same unit and sensor hash alike; a
        // missing key hashes to 0.
        hash += (currentSensorStatusPK != null ? currentSensorStatusPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Two statuses with null keys compare equal. Otherwise equality is the key's equality, and
        // value, base, scale and tag are ignored.
        if (!(object instanceof CurrentSensorStatus)) {
            return false;
        }
        CurrentSensorStatus other = (CurrentSensorStatus) object;
        if ((this.currentSensorStatusPK == null && other.currentSensorStatusPK != null) || (this.currentSensorStatusPK != null && !this.currentSensorStatusPK.equals(other.currentSensorStatusPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.CurrentSensorStatus[ currentSensorStatusPK=" + currentSensorStatusPK + " ]";
    }
    
}
