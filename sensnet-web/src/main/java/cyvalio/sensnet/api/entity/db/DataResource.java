/*
 * Persistent catalogue entry for a data resource, stored in data_resource and also exportable as
 * an XML root element. Access runs through roles: the many-to-many link to RoleTable uses the
 * role_resource join table, and findByUser walks from resource to role to user to list what a user
 * can reach. Sensor catalogue entries hang off each resource and follow it through every cascaded
 * operation. Identity rests on idResource alone.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "data_resource")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "DataResource.findAll", query = "SELECT d FROM DataResource d"),
    @NamedQuery(name = "DataResource.findByUser", query = "SELECT DISTINCT d FROM DataResource d JOIN d.roleTableCollection rt JOIN rt.userTableCollection rtu WHERE rtu.idUser = :id_user"),
    @NamedQuery(name = "DataResource.findByIdResource", query = "SELECT d FROM DataResource d WHERE d.idResource = :idResource"),
    @NamedQuery(name = "DataResource.findByName", query = "SELECT d FROM DataResource d WHERE d.name = :name"),
    @NamedQuery(name = "DataResource.findByFilter", query = "SELECT d FROM DataResource d WHERE d.name LIKE :filter"),
    @NamedQuery(name = "DataResource.findByDescription", query = "SELECT d FROM DataResource d WHERE d.description = :description"),
    @NamedQuery(name = "DataResource.findByMapLayer", query = "SELECT d FROM DataResource d WHERE d.mapLayer = :mapLayer"),
    @NamedQuery(name = "DataResource.findByUnits", query = "SELECT d FROM DataResource d WHERE d.units = :units")})
public class DataResource implements Serializable {
    private static final long serialVersionUID = 1L;
    // No generated value is declared, so the id must be set before persist.
    @Id
    @Basic(optional = false)
    @NotNull
    @Column(name = "id_resource", nullable = false)
    private Integer idResource;
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 32)
    @Column(name = "name", nullable = false, length = 32)
    private String name;
    // The limit equals Integer.MAX_VALUE, which leaves the description effectively unbounded; null
    // is allowed.
    @Size(max = 2147483647)
    @Column(name = "description", length = 2147483647)
    private String description;
    @Basic(optional = false)
    @NotNull
    @Column(name = "map_layer", nullable = false)
    private boolean mapLayer;
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 32)
    @Column(name = "units", nullable = false, length = 32)
    private String units;
    // Owning side of the relation: the role column of role_resource refers to the name column of
    // RoleTable, not to a numeric id.
    @JoinTable(name = "role_resource", joinColumns = {
        @JoinColumn(name = "id_resource", referencedColumnName = "id_resource", nullable = false)}, inverseJoinColumns = {
        @JoinColumn(name = "role", referencedColumnName = "name", nullable = false)})
    @ManyToMany
    private Collection<RoleTable> roleTableCollection;
    // Inverse side, mapped by the resource field of CurrentSensorCatalogue; with CascadeType.ALL,
    // persisting, merging or removing a resource applies the same operation to these entries.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "resource")
    private Collection<CurrentSensorCatalogue> currentSensorCatalogueCollection;

    public DataResource() {
    }

    public DataResource(Integer idResource) {
        this.idResource = idResource;
    }

    // Sets every basic column; the two collections stay null until they are assigned or loaded by
    // JPA.
    public DataResource(Integer idResource, String name, boolean mapLayer, String units, String description) {
        this.idResource = idResource;
        this.name = name;
        this.mapLayer = mapLayer;
        this.units = units;
        this.description = description;
    }

    public Integer getIdResource() {
        return idResource;
    }

    public void setIdResource(Integer idResource) {
        this.idResource = idResource;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getMapLayer() {
        return mapLayer;
    }

    public void setMapLayer(boolean mapLayer) {
        this.mapLayer = mapLayer;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    // Kept out of XML output, so serializing a resource does not pull in its roles or follow the
    // back-references from roles to resources.
    @XmlTransient
    public Collection<RoleTable> getRoleTableCollection() {
        return roleTableCollection;
    }

    public void setRoleTableCollection(Collection<RoleTable> roleTableCollection) {
        this.roleTableCollection = roleTableCollection;
    }

    @XmlTransient
    public Collection<CurrentSensorCatalogue> getCurrentSensorCatalogueCollection() {
        return currentSensorCatalogueCollection;
    }

    public void setCurrentSensorCatalogueCollection(Collection<CurrentSensorCatalogue> currentSensorCatalogueCollection) {
        this.currentSensorCatalogueCollection = currentSensorCatalogueCollection;
    }

    @Override
    public int hashCode() {
        // Uses only the id, so the hash agrees with equals; a null id gives 0.
        int hash = 0;
        hash += (idResource != null ? idResource.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof DataResource)) {
            return false;
        }
        DataResource other = (DataResource) object;
        // Two resources with id 7 are equal whatever their names; a null id matches only another
        // null id.
        if ((this.idResource == null && other.idResource != null) || (this.idResource != null && !this.idResource.equals(other.idResource))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.DataResource[ idResource=" + idResource + " ]";
    }
    
}
