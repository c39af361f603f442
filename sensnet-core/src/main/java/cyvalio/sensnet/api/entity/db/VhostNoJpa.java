/*
 * Carries a virtual host's domain, name, description, map position and zoom as a JAXB-bound bean.
 * Equality and hashing both use only the domain, so two copies with the same domain match even
 * when their names or positions differ. The class has only the default constructor, so each field
 * is filled through its setter, which is how JAXB fills it when reading.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Client-side mirror of the vhost entity. The server leaves the row id out of its XML and JSON, so
 * there is none here; the domain, unique in the database, is the identity instead.
 */
@XmlRootElement
public class VhostNoJpa implements Serializable
{

    private static final long serialVersionUID = 1L;
    private String domain;
    private String name;
    private String description;
    private Double gpsX;
    private Double gpsY;
    /**
     * A primitive short, unlike the boxed coordinates, so a zoom that was never set reads as 0 and
     * cannot be told apart from an explicit 0.
     */
    private short zoom;

    public VhostNoJpa()
    {
    }

    public String getDomain()
    {
        return domain;
    }

    public void setDomain(String domain)
    {
        this.domain = domain;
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
     * Boxed like the entity's, so an unset position stays null.
     */
    public Double getGpsX()
    {
        return gpsX;
    }

    public void setGpsX(Double gpsX)
    {
        this.gpsX = gpsX;
    }

    public Double getGpsY()
    {
        return gpsY;
    }

    public void setGpsY(Double gpsY)
    {
        this.gpsY = gpsY;
    }

    public short getZoom()
    {
        return zoom;
    }

    public void setZoom(short zoom)
    {
        this.zoom = zoom;
    }

    @Override
    public int hashCode()
    {
        // Uses the same field as equals, so equal vhosts hash alike; a null domain hashes to 0.
        int hash = 0;
        hash += (domain != null ? domain.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof VhostNoJpa)) {
            return false;
        }
        VhostNoJpa other = (VhostNoJpa) object;
        // Two null domains count as equal; a null on only one side makes the objects unequal.
        if ((this.domain == null && other.domain != null) || (this.domain != null && !this.domain.equals(other.domain))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Prints every field, so two vhosts that print differently can still be equal when their
        // domains match.
        return "Vhost{" +
                "domain=" + domain +
                ", name=" + name +
                ", description=" + description +
                ", gpsX=" + gpsX +
                ", gpsY=" + gpsY +
                ", zoom=" + zoom +
                '}';
    }
}
