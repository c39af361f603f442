/*
 * Carries a firmware record's id, creation time, description and developer as a JAXB-bound bean.
 * Equality and hashing use the id alone, so firmware read from different responses compares equal
 * whenever the ids match. The two-argument constructor fills only id and created and leaves
 * description and developer null.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Client-side mirror of the firmware entity, without the image data and the units that use it.
 */
@XmlRootElement
public class FirmwareNoJpa implements Serializable
{

    private static final long serialVersionUID = 1L;
    private Integer id;
    /**
     * A mutable Date that getCreated returns as the same instance, so a caller changing it changes
     * this bean.
     */
    private Date created;
    private String description;
    private String developer;

    public FirmwareNoJpa()
    {
    }

    public FirmwareNoJpa(Integer id, Date created)
    {
        this.id = id;
        this.created = created;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Date getCreated()
    {
        return created;
    }

    public void setCreated(Date created)
    {
        this.created = created;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDeveloper()
    {
        return developer;
    }

    public void setDeveloper(String developer)
    {
        this.developer = developer;
    }

    /**
     * Identity rests on id alone, the firmware version that units report.
     */
    @Override
    public int hashCode()
    {
        int hash = 0;
        hash += (id != null ? id.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof FirmwareNoJpa)) {
            return false;
        }
        FirmwareNoJpa other = (FirmwareNoJpa) object;
        // Two null ids count as equal; a null id on only one side makes the objects unequal.
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // The Date prints through its own toString, which uses the JVM's default time zone, so the
        // text differs between machines.
        return "Firmware{" +
                "id=" + id +
                ", created=" + created +
                ", description=" + description +
                ", developer=" + developer +
                '}';
    }
}
