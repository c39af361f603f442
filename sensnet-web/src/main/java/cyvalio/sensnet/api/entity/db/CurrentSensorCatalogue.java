/*
 * Maps current_sensor_catalogue, where each sensor has a short id, a free-text description and a
 * required data resource. Queries find sensors by id, by exact or LIKE-matched description, or
 * through the chain resource, roles, users to list what one user can reach. By cascade, each
 * sensor carries its measurements and current status rows, which are hidden from XML output.
 * Equality and hashing depend only on idSensor.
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
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "current_sensor_catalogue")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "CurrentSensorCatalogue.findAll", query = "SELECT c FROM CurrentSensorCatalogue c"),
    @NamedQuery(name = "CurrentSensorCatalogue.findByIdSensor", query = "SELECT c FROM CurrentSensorCatalogue c WHERE c.idSensor = :idSensor"),
    @NamedQuery(name = "CurrentSensorCatalogue.findByFilter", query = "SELECT c FROM CurrentSensorCatalogue c WHERE c.description LIKE :filter"),
    @NamedQuery(name = "CurrentSensorCatalogue.findByUser", query = "SELECT DISTINCT c FROM CurrentSensorCatalogue c JOIN c.resource res "
            + "JOIN res.roleTableCollection ur JOIN ur.userTableCollection u "
            + "WHERE u.idUser = :id_user"
            ),
    @NamedQuery(name = "CurrentSensorCatalogue.findByDescription", query = "SELECT c FROM CurrentSensorCatalogue c WHERE c.description = :description")})
public class CurrentSensorCatalogue implements Serializable { 
    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @NotNull
    @Column(name = "id_sensor", nullable = false)
    private Short idSensor;
    // A max of 2147483647, which is Integer.MAX_VALUE, sets no practical length limit on the
    // description.
    @Size(max = 2147483647)
    @Column(name = "description", length = 2147483647)
    private String description;
    @JoinColumn(name = "resource", referencedColumnName = "id_resource", nullable = false)
    @ManyToOne(optional = false)
    private DataResource resource;
    // Because of mappedBy, Measurement.idSensor owns the foreign key, so adding to this collection
    // does not set it. Cascade ALL passes persist, merge and remove from the sensor to its
    // measurements.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "idSensor")
    private Collection<Measurement> measurementCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "currentSensorCatalogue")
    private Collection<CurrentSensorStatus> currentSensorStatusCollection;

    public CurrentSensorCatalogue() {
    }

    public CurrentSensorCatalogue(Short idSensor) {
        this.idSensor = idSensor;
    }

    public Short getIdSensor() {
        return idSensor;
    }

    public void setIdSensor(Short idSensor) {
        this.idSensor = idSensor;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DataResource getResource() {
        return resource;
    }

    public void setResource(DataResource resource) {
        this.resource = resource;
    }

    // XmlTransient keeps measurements out of XML binding, so serializing a sensor does not pull in
    // every measurement.
    @XmlTransient
    public Collection<Measurement> getMeasurementCollection() {
        return measurementCollection;
    }

    public void setMeasurementCollection(Collection<Measurement> measurementCollection) {
        this.measurementCollection = measurementCollection;
    }

    // Also kept out of XML: each CurrentSensorStatus points back to its catalogue entry, so
    // binding this collection would loop.
    @XmlTransient
    public Collection<CurrentSensorStatus> getCurrentSensorStatusCollection() {
        return currentSensorStatusCollection;
    }

    public void setCurrentSensorStatusCollection(Collection<CurrentSensorStatus> currentSensorStatusCollection) {
        this.currentSensorStatusCollection = currentSensorStatusCollection;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idSensor != null ? idSensor.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CurrentSensorCatalogue)) {
            return false;
        }
        CurrentSensorCatalogue other = (CurrentSensorCatalogue) object;
        if ((this.idSensor == null && other.idSensor != null) || (this.idSensor != null && !this.idSensor.equals(other.idSensor))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.CurrentSensorCatalogue[ idSensor=" + idSensor + " ]";
    }
    
}
