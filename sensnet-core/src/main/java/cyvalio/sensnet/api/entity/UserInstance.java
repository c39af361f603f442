/*
 * Represents a user with an id, a username, roles and a description. It is serialisable and
 * marshalled by JAXB through its getters, with id and username as attributes. Equality and hashing
 * rest only on idUser, so two instances with the same id match whatever their other fields hold.
 */
package cyvalio.sensnet.api.entity;

import java.io.Serializable;
import java.util.Arrays;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UserInstance implements Serializable
{

    private static final long serialVersionUID = 1L;
    private Integer idUser;
    private String username;
    /**
     * Kept as a plain array. getRole and setRole pass the same array reference in and out with no
     * copy, so changes a caller makes to the array are seen here.
     */
    private String[] role;
    private String description;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public UserInstance()
    {
    }

    public UserInstance(Integer idUser)
    {
        this.idUser = idUser;
    }

    public UserInstance(Integer idUser, String username)
    {
        this.idUser = idUser;
        this.username = username;
    }

    @XmlAttribute
    public Integer getIdUser()
    {
        return idUser;
    }

    public void setIdUser(Integer idUser)
    {
        this.idUser = idUser;
    }

    @XmlAttribute
    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String[] getRole()
    {
        return role;
    }

    public void setRole(String[] role)
    {
        this.role = role;
    }

    @Override
    public int hashCode()
    {
        // Returns the id's hash, or 0 when idUser is null. This matches equals, so every pair that
        // compares equal shares a hash.
        int hash = 0;
        hash += (idUser != null ? idUser.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof UserInstance)) {
            return false;
        }
        UserInstance other = (UserInstance) object;
        // Treats two null ids as equal. For example, ids 5 and 5 match, 5 and null do not, and
        // null and null do.
        if ((this.idUser == null && other.idUser != null) || (this.idUser != null && !this.idUser.equals(other.idUser))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // Prints the roles with Arrays.toString, which gives null for a missing array and a
        // bracketed, comma-separated list otherwise.
        return "User{" +
                "idUser=" + idUser +
                ", username=" + username +
                ", description=" + description +
                ", roles=" + Arrays.toString(role) +
                '}';
    }
}
