package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A firmware image. The id is the firmware version: units report it and Commander compares it
 * with current_unit_catalogue.fw_ver.
 */
@Entity
@Table(name = "firmware")
@XmlRootElement
public class Firmware implements Serializable {

    private static final long serialVersionUID = 1L;
    // IDENTITY: the database numbers the uploads. AdminFirmwareService and FirmwareUpload read
    // the new version with getId after the insert, so they never set it themselves.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id", nullable = false)
    private Integer id;
    // The defragmented DataFile bytes (DataFile.toByteArray), not the uploaded hex text.
    @Basic(optional = false)
    @NotNull
    @Lob
    @Column(name = "data", nullable = false)
    private byte[] data;
    @Basic(optional = false)
    @NotNull
    @Column(name = "created", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;
    @Size(max = 2147483647)
    @Column(name = "description", length = 2147483647)
    private String description;
    @Size(max = 2147483647)
    @Column(name = "developer", length = 2147483647)
    private String developer;
    // Inverse side of CurrentUnitCatalogue.fwVer: the units running this firmware.
    @OneToMany(mappedBy = "fwVer")
    private Collection<CurrentUnitCatalogue> currentUnitCatalogueCollection;

    public Firmware() {
    }

    public Firmware(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    @XmlTransient
    public Collection<CurrentUnitCatalogue> getCurrentUnitCatalogueCollection() {
        return currentUnitCatalogueCollection;
    }

    public void setCurrentUnitCatalogueCollection(Collection<CurrentUnitCatalogue> currentUnitCatalogueCollection) {
        this.currentUnitCatalogueCollection = currentUnitCatalogueCollection;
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
        if (!(object instanceof Firmware)) {
            return false;
        }
        Firmware other = (Firmware) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The data bytes are left out.
        return "cyvalio.sensnet.api.entity.db.Firmware[ id=" + id + " ]";
    }

}
