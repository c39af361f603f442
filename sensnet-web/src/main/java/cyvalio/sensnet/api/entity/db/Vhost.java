/*
 * Maps one row of the vhost table to a JPA entity that can also be marshalled to XML through JAXB.
 * Each row holds a domain that the table keeps unique, a display name, an optional description,
 * optional GPS coordinates and a zoom level, keyed by the integer idVhost. The named queries give
 * lookups by each column, and VhostFacade uses the domain lookup. equals and hashCode depend only
 * on idVhost, so two entities compare by key rather than by content.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "vhost", uniqueConstraints = {
    @UniqueConstraint(columnNames = {"domain"})})
@XmlRootElement
@NamedQueries({
    // Each query compares by exact equality and none uses LIKE, so a partial string matches
    // nothing.
    @NamedQuery(name = "Vhost.findAll", query = "SELECT v FROM Vhost v"),
    @NamedQuery(name = "Vhost.findByDomain", query = "SELECT v FROM Vhost v WHERE v.domain = :domain"),
    @NamedQuery(name = "Vhost.findByName", query = "SELECT v FROM Vhost v WHERE v.name = :name"),
    @NamedQuery(name = "Vhost.findByDescription", query = "SELECT v FROM Vhost v WHERE v.description = :description"),
    @NamedQuery(name = "Vhost.findByGpsX", query = "SELECT v FROM Vhost v WHERE v.gpsX = :gpsX"),
    @NamedQuery(name = "Vhost.findByGpsY", query = "SELECT v FROM Vhost v WHERE v.gpsY = :gpsY"),
    @NamedQuery(name = "Vhost.findByZoom", query = "SELECT v FROM Vhost v WHERE v.zoom = :zoom"),
    @NamedQuery(name = "Vhost.findByIdVhost", query = "SELECT v FROM Vhost v WHERE v.idVhost = :idVhost")})

public class Vhost implements Serializable {

    private static final long serialVersionUID = 1L;
    // Required: both the validator and the column reject null, and @Size rejects a length of 0 or
    // anything over 50 characters.
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 50)
    @Column(name = "domain", nullable = false, length = 50)
    private String domain;

    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 50)
    @Column(name = "name", nullable = false, length = 50)
    private String name;

    // The max of 2147483647 is Integer.MAX_VALUE, so the length is in effect unbounded; the field
    // may also be null.
    @Size(max = 2147483647)
    @Column(name = "description", length = 2147483647)
    private String description;

    @Column(name = "gps_x", precision = 17, scale = 17)
    private Double gpsX;

    @Column(name = "gps_y", precision = 17, scale = 17)
    private Double gpsY;

    // Primitive short, so an unset zoom is 0 rather than null and the @NotNull check can never
    // fail.
    @Basic(optional = false)
    @NotNull
    @Column(name = "zoom", nullable = false)
    private short zoom;

    // Primary key with no generation strategy declared, so it must be set before the entity is
    // persisted.
    @Id
    @Basic(optional = false)
    @NotNull
    @Column(name = "id_vhost", nullable = false)
    private Integer idVhost;

    public Vhost() {
    }

    // Builds a key-only instance, which is enough for equals and hashCode because they read only
    // idVhost.
    public Vhost(Integer idVhost) {
        this.idVhost = idVhost;
    }

    // Sets every required column; description and both GPS fields stay null.
    public Vhost(Integer idVhost, String domain, String name, short zoom) {
        this.idVhost = idVhost;
        this.domain = domain;
        this.name = name;
        this.zoom = zoom;
    }

    /**
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * @param domain the domain to set
     */
    public void setDomain(final String domain) {
        this.domain = domain;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * @return the gpsX
     */
    public Double getGpsX() {
        return gpsX;
    }

    /**
     * @param gpsX the gpsX to set
     */
    public void setGpsX(final Double gpsX) {
        this.gpsX = gpsX;
    }

    /**
     * @return the gpsY
     */
    public Double getGpsY() {
        return gpsY;
    }

    /**
     * @param gpsY the gpsY to set
     */
    public void setGpsY(final Double gpsY) {
        this.gpsY = gpsY;
    }

    /**
     * @return the zoom
     */
    public short getZoom() {
        return zoom;
    }

    /**
     * @param zoom the zoom to set
     */
    public void setZoom(final short zoom) {
        this.zoom = zoom;
    }

    /**
     * @return the idVhost
     */
    @XmlTransient
    public Integer getIdVhost() {
        // The getter carries @XmlTransient, so the key is left out of the XML form of a vhost.
        return idVhost;
    }

    /**
     * @param idVhost the idVhost to set
     */
    public void setIdVhost(final Integer idVhost) {
        this.idVhost = idVhost;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // A null id hashes to 0, so every instance without a key shares one hash value.
        hash += (idVhost != null ? idVhost.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(final Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof Vhost)) {
            return false;
        }
        Vhost other = (Vhost) object;
        // Two instances that both have null ids pass this test and are reported equal; otherwise
        // the ids must match by Integer.equals.
        if ((this.idVhost == null && other.idVhost != null) || (this.idVhost != null && !this.idVhost.equals(other.idVhost))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Only the key appears in the text form.
        return "cyvalio.sensnet.api.entity.db.Vhost[ idVhost=" + idVhost + " ]";
    }

}
