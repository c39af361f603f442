/*
 * Describes a data resource by id, name, description, a map-layer flag and a units string, as a
 * serialisable bean that JAXB maps through its accessors. Equality and hashing use only
 * idResource, so records with the same id are interchangeable as keys. The four-argument
 * constructor leaves description null, so it must be set afterwards if wanted.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DataResourceNoJpa implements Serializable
{

    private static final long serialVersionUID = 1L;
    private Integer idResource;
    private String name;
    private String description;
    private boolean mapLayer;
    private String units;

    public DataResourceNoJpa()
    {
    }

    public DataResourceNoJpa(Integer idResource)
    {
        this.idResource = idResource;
    }

    /**
     * Fills every field except description. For example, passing 3, a name, true and a units
     * string gives a resource whose toString shows description=null.
     */
    public DataResourceNoJpa(Integer idResource, String name, boolean mapLayer, String units)
    {
        this.idResource = idResource;
        this.name = name;
        this.mapLayer = mapLayer;
        this.units = units;
    }

    public Integer getIdResource()
    {
        return idResource;
    }

    public void setIdResource(Integer idResource)
    {
        this.idResource = idResource;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Exposed as getMapLayer rather than isMapLayer; JavaBeans treats both as the mapLayer
     * property.
     */
    public boolean getMapLayer()
    {
        return mapLayer;
    }

    public void setMapLayer(boolean mapLayer)
    {
        this.mapLayer = mapLayer;
    }

    public String getUnits()
    {
        return units;
    }

    public void setUnits(String units)
    {
        this.units = units;
    }

    @Override
    public int hashCode()
    {
        int hash = 0;
        // Returns the hash of idResource, which for an Integer is its value. Resource 3 therefore
        // hashes to 3, and a null id hashes to 0.
        hash += (idResource != null ? idResource.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof DataResourceNoJpa)) {
            return false;
        }
        DataResourceNoJpa other = (DataResourceNoJpa) object;
        // Two resources with null ids are equal; otherwise the Integer values must match. Name,
        // units and the map-layer flag are ignored.
        if ((this.idResource == null && other.idResource != null) || (this.idResource != null && !this.idResource.equals(other.idResource))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "DataResource{" +
                "idResource=" + idResource +
                ", name=" + name +
                ", description=" + description +
                ", mapLayer=" + mapLayer +
                ", units=" + units +
                '}';
    }
}
