/*
 * Maps current_unit_status_param, which stores one integer value per unit and key, as a JPA
 * entity. Its composite id, CurrentUnitStatusParamPK, is built from the unit's id and the key.
 * Each row hangs off CurrentUnitStatus through the shared id_unit column, which the id writes and
 * the relationship only reads. Equality and hashing delegate to the embedded id.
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

/**
 * metadata for units.
 */
@Entity
@Table(name = "current_unit_status_param")
@XmlRootElement
@NamedQueries({
    // findByIdUnit and findByKey reach into the embedded id through the currentUnitStatusParamPK
    // path, so they must change if that class's fields are renamed.
    @NamedQuery(name = "CurrentUnitStatusParam.findAll", query = "SELECT c FROM CurrentUnitStatusParam c"),
    @NamedQuery(name = "CurrentUnitStatusParam.findByIdUnit", query = "SELECT c FROM CurrentUnitStatusParam c WHERE c.currentUnitStatusParamPK.idUnit = :idUnit"),
    @NamedQuery(name = "CurrentUnitStatusParam.findByKey", query = "SELECT c FROM CurrentUnitStatusParam c WHERE c.currentUnitStatusParamPK.key = :key"),
    @NamedQuery(name = "CurrentUnitStatusParam.findByValue", query = "SELECT c FROM CurrentUnitStatusParam c WHERE c.value = :value")})
public class CurrentUnitStatusParam implements Serializable {

    private static final long serialVersionUID = 1L;
    @EmbeddedId
    protected CurrentUnitStatusParamPK currentUnitStatusParamPK;
    // value is a primitive int, so an entity built without a value stores 0 and the @NotNull check
    // always passes.
    @Basic(optional = false)
    @NotNull
    @Column(name = "value", nullable = false)
    private int value;
    // Read-only view of id_unit: the owning unit comes from the id's idUnit, so
    // setCurrentUnitStatus alone does not move a parameter to another unit. This is the owning
    // side that CurrentUnitStatus names in its mappedBy.
    @JoinColumn(name = "id_unit", referencedColumnName = "id_unit", nullable = false, insertable = false, updatable = false)
    @ManyToOne(optional = false)
    private CurrentUnitStatus currentUnitStatus;

    public CurrentUnitStatusParam() {
    }

    public CurrentUnitStatusParam(CurrentUnitStatusParamPK currentUnitStatusParamPK) {
        this.currentUnitStatusParamPK = currentUnitStatusParamPK;
    }

    public CurrentUnitStatusParam(CurrentUnitStatusParamPK currentUnitStatusParamPK, int value) {
        this.currentUnitStatusParamPK = currentUnitStatusParamPK;
        this.value = value;
    }

    // Builds the composite id from its two parts; for example, (3, 12) addresses key 12 of unit 3.
    // value starts at 0.
    public CurrentUnitStatusParam(short idUnit, int key) {
        this.currentUnitStatusParamPK = new CurrentUnitStatusParamPK(idUnit, key);
    }

    public CurrentUnitStatusParamPK getCurrentUnitStatusParamPK() {
        return currentUnitStatusParamPK;
    }

    public void setCurrentUnitStatusParamPK(CurrentUnitStatusParamPK currentUnitStatusParamPK) {
        this.currentUnitStatusParamPK = currentUnitStatusParamPK;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public CurrentUnitStatus getCurrentUnitStatus() {
        return currentUnitStatus;
    }

    public void setCurrentUnitStatus(CurrentUnitStatus currentUnitStatus) {
        this.currentUnitStatus = currentUnitStatus;
    }

    // Takes the embedded id's own hashCode, or 0 when there is no id, so equal ids give equal
    // hashes as equals requires.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (currentUnitStatusParamPK != null ? currentUnitStatusParamPK.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof CurrentUnitStatusParam)) {
            return false;
        }
        CurrentUnitStatusParam other = (CurrentUnitStatusParam) object;
        if ((this.currentUnitStatusParamPK == null && other.currentUnitStatusParamPK != null) || (this.currentUnitStatusParamPK != null && !this.currentUnitStatusParamPK.equals(other.currentUnitStatusParamPK))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.CurrentUnitStatusParam[ currentUnitStatusParamPK=" + currentUnitStatusParamPK + " ]";
    }
}
