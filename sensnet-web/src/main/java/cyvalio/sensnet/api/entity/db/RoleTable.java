package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A role, keyed by its name. Roles grant users (role_user) units (role_unit) and data resources
 * (role_resource); names starting with "role:" are the access categories of AccessControl.
 */
@Entity
@Table(name = "role_table")
@XmlRootElement
@NamedQueries({
    // findByFilter passes :filter straight to LIKE, so callers supply the wildcards.
    @NamedQuery(name = "RoleTable.findByFilter", query = "SELECT r FROM RoleTable r WHERE r.name LIKE :filter")})
public class RoleTable implements Serializable {

    private static final long serialVersionUID = 1L;
    // The join tables reference this name in their role column, so the caller assigns it.
    @Id
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 2147483647)
    @Column(name = "name", nullable = false, length = 2147483647)
    private String name;
    @Size(max = 2147483647)
    @Column(name = "description", length = 2147483647)
    private String description;
    // All three collections are inverse sides: UserTable, CurrentUnitCatalogue and DataResource
    // own role_user, role_unit and role_resource, so a grant is changed from their side.
    @ManyToMany(mappedBy = "roleTableCollection")
    private Collection<UserTable> userTableCollection;
    @ManyToMany(mappedBy = "roleTableCollection")
    private Collection<CurrentUnitCatalogue> currentUnitCatalogueCollection;
    @ManyToMany(mappedBy = "roleTableCollection")
    private Collection<DataResource> dataResourceCollection;

    public RoleTable() {
    }

    public RoleTable(String name) {
        this.name = name;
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

    // The collections stay out of XML so a role does not loop back through its users, units and
    // resources.
    @XmlTransient
    public Collection<UserTable> getUserTableCollection() {
        return userTableCollection;
    }

    public void setUserTableCollection(Collection<UserTable> userTableCollection) {
        this.userTableCollection = userTableCollection;
    }

    @XmlTransient
    public Collection<CurrentUnitCatalogue> getCurrentUnitCatalogueCollection() {
        return currentUnitCatalogueCollection;
    }

    public void setCurrentUnitCatalogueCollection(Collection<CurrentUnitCatalogue> currentUnitCatalogueCollection) {
        this.currentUnitCatalogueCollection = currentUnitCatalogueCollection;
    }

    @XmlTransient
    public Collection<DataResource> getDataResourceCollection() {
        return dataResourceCollection;
    }

    public void setDataResourceCollection(Collection<DataResource> dataResourceCollection) {
        this.dataResourceCollection = dataResourceCollection;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (name != null ? name.hashCode() : 0);
        return hash;
    }

    // AdminUserService tests membership with contains and remove, which rely on this name-based
    // equality.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof RoleTable)) {
            return false;
        }
        RoleTable other = (RoleTable) object;
        if ((this.name == null && other.name != null) || (this.name != null && !this.name.equals(other.name))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.RoleTable[ name=" + name + " ]";
    }

}
