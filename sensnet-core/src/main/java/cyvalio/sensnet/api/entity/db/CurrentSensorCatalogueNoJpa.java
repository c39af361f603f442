/*
 * Carries a sensor's id, description and nested data resource as a JAXB-bound bean. Equality and
 * hashing use the id alone, so two copies of one sensor match even when their description or
 * resource differ. The no-argument constructor lets JAXB create instances, and the id constructor
 * builds a bare reference that has no description or resource.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Client-side mirror of the sensor catalogue entity, without its measurements and status rows.
 * The resource is nested as an element of its own type.
 */
@XmlRootElement
public class CurrentSensorCatalogueNoJpa implements Serializable
{

    private static final long serialVersionUID = 1L;
    private Short idSensor;
    private String description;
    /**
     * Printed through its own toString inside this class's toString, so the sensor's text nests
     * the resource's text.
     */
    private DataResourceNoJpa resource;

    public CurrentSensorCatalogueNoJpa()
    {
    }

    public CurrentSensorCatalogueNoJpa(Short idSensor)
    {
        this.idSensor = idSensor;
    }

    public Short getIdSensor()
    {
        return idSensor;
    }

    public void setIdSensor(Short idSensor)
    {
        this.idSensor = idSensor;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public DataResourceNoJpa getResource()
    {
        return resource;
    }

    public void setResource(DataResourceNoJpa resource)
    {
        this.resource = resource;
    }

    /**
     * Identity rests on idSensor alone, and a null id hashes to 0.
     */
    @Override
    public int hashCode()
    {
        int hash = 0;
        hash += (idSensor != null ? idSensor.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof CurrentSensorCatalogueNoJpa)) {
            return false;
        }
        CurrentSensorCatalogueNoJpa other = (CurrentSensorCatalogueNoJpa) object;
        // Two null ids count as equal, so all sensors without an id equal each other, while a null
        // on only one side is unequal.
        if ((this.idSensor == null && other.idSensor != null) || (this.idSensor != null && !this.idSensor.equals(other.idSensor))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "Sensor{" +
                "idSensor=" + idSensor +
                ", description=" + description +
                ", resource=" + resource +
                '}';
    }
}
