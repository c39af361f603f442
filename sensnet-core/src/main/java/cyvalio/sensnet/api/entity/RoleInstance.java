package cyvalio.sensnet.api.entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A role as the services hand it out: its name, which is also its key, and a description.
 */
@XmlRootElement
public class RoleInstance implements Serializable
{

    private static final long serialVersionUID = 1L;
    private String name;
    private String description;

    public RoleInstance()
    {
    }

    public RoleInstance(String name, String description)
    {
        this.name = name;
        this.description = description;
    }

    @XmlAttribute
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
     * Only the name counts for hashing and equality, as it does for the role table.
     */
    @Override
    public int hashCode()
    {
        int hash = 0;
        hash += (name != null ? name.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof RoleInstance)) {
            return false;
        }
        RoleInstance other = (RoleInstance) object;
        if ((this.name == null && other.name != null) || (this.name != null && !this.name.equals(other.name))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "Role{" +
                "name=" + name +
                ", description=" + description +
                '}';
    }
}
