/*
 * Maps one row of current_network_topology per unit. Each row links a unit, identified by its
 * short id, to a required master unit and an optional integer status. The id_unit column is mapped
 * twice: once as the writable idUnit key, and once as a read-only one-to-one link to that unit's
 * catalogue entry. The key value is therefore always set through idUnit. Equality and hashing use
 * only idUnit, so entities with the same id match whatever their other fields hold.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "current_network_topology")
@XmlRootElement
@NamedQueries({
    // Named queries are looked up by name through the EntityManager; findByIdUnit and findByStatus
    // expect the parameters :idUnit and :status.
    @NamedQuery(name = "CurrentNetworkTopology.findAll", query = "SELECT c FROM CurrentNetworkTopology c"),
    @NamedQuery(name = "CurrentNetworkTopology.findByIdUnit", query = "SELECT c FROM CurrentNetworkTopology c WHERE c.idUnit = :idUnit"),
    @NamedQuery(name = "CurrentNetworkTopology.findByStatus", query = "SELECT c FROM CurrentNetworkTopology c WHERE c.status = :status")})
public class CurrentNetworkTopology implements Serializable { 
    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @NotNull
    @Column(name = "id_unit", nullable = false)
    private Short idUnit;
    @Column(name = "status")
    private Integer status;
    // Owns the id_unit_master foreign key; with optional=false and nullable=false, a row cannot be
    // stored without a master unit.
    @JoinColumn(name = "id_unit_master", referencedColumnName = "id_unit", nullable = false)
    @ManyToOne(optional = false)
    private CurrentUnitCatalogue idUnitMaster;
    // Shares the id_unit column with idUnit but can neither insert nor update it, so calling
    // setCurrentUnitCatalogue alone never changes which unit the row belongs to.
    @JoinColumn(name = "id_unit", referencedColumnName = "id_unit", nullable = false, insertable = false, updatable = false)
    @OneToOne(optional = false)
    private CurrentUnitCatalogue currentUnitCatalogue;

    public CurrentNetworkTopology() {
    }

    public CurrentNetworkTopology(Short idUnit) {
        this.idUnit = idUnit;
    }

    public Short getIdUnit() {
        return idUnit;
    }

    public void setIdUnit(Short idUnit) {
        this.idUnit = idUnit;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public CurrentUnitCatalogue getIdUnitMaster() {
        return idUnitMaster;
    }

    public void setIdUnitMaster(CurrentUnitCatalogue idUnitMaster) {
        this.idUnitMaster = idUnitMaster;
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
        hash += (idUnit != null ? idUnit.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Two instances whose idUnit is null compare equal, which matches hashCode returning 0 for
        // a null id.
        if (!(object instanceof CurrentNetworkTopology)) {
            return false;
        }
        CurrentNetworkTopology other = (CurrentNetworkTopology) object;
        if ((this.idUnit == null && other.idUnit != null) || (this.idUnit != null && !this.idUnit.equals(other.idUnit))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.CurrentNetworkTopology[ idUnit=" + idUnit + " ]";
    }
    
}
