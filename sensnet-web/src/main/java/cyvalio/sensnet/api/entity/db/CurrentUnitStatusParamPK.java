/*
 * Composite key for a status parameter row, made of a unit id and an integer key; JPA embeds it in
 * the owning entity and uses equals and hashCode to tell rows apart. Both parts are primitives, so
 * an instance from the no-arg constructor holds 0 and 0 rather than null.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

@Embeddable
public class CurrentUnitStatusParamPK implements Serializable {
    private static final long serialVersionUID = -5441405217278572449L;
    @Basic(optional = false)
    @NotNull
    @Column(name = "id_unit", nullable = false)
    private short idUnit;
    @Basic(optional = false)
    @NotNull
    @Column(name = "key", nullable = false)
    private int key;

    public CurrentUnitStatusParamPK() {
    }

    public CurrentUnitStatusParamPK(short idUnit, int key) {
        this.idUnit = idUnit;
        this.key = key;
    }

    public short getIdUnit() {
        return idUnit;
    }

    public void setIdUnit(short idUnit) {
        this.idUnit = idUnit;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    @Override
    public int hashCode() {
        // Sums the two parts, so unit 3 with key 10 and unit 10 with key 3 both hash to 13, and
        // equals then tells them apart. The short is sign-extended, and int addition wraps on
        // overflow.
        int hash = 0;
        hash += (int) idUnit;
        hash += key;
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof CurrentUnitStatusParamPK)) {
            return false;
        }
        CurrentUnitStatusParamPK other = (CurrentUnitStatusParamPK) object;
        if (this.idUnit != other.idUnit) {
            return false;
        }
        if (this.key != other.key) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.CurrentUnitStatusParamPK[ idUnit=" + idUnit + ", key=" + key + " ]";
    }
    
}
