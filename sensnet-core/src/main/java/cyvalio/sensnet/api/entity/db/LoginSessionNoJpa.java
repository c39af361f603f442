package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Client-side mirror of the login session entity, as the login and check calls return it. The
 * token is the ticket that the other calls put in their path.
 */
@XmlRootElement
public class LoginSessionNoJpa implements Serializable
{

    private static final long serialVersionUID = 1L;
    private Long id;
    private String token;
    private Integer idUser;
    private String username;
    private String[] roleArray;
    private String note;
    private Date created;
    private Date validUntil;
    private Date destroyed;

    public LoginSessionNoJpa()
    {
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public String getToken()
    {
        return token;
    }

    public void setToken(String token)
    {
        this.token = token;
    }

    public Integer getIdUser()
    {
        return idUser;
    }

    public void setIdUser(Integer idUser)
    {
        this.idUser = idUser;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * Never null, so role checks can loop over it: a session without roles, which MOXy reads from
     * [] as null, gives an empty array.
     */
    public String[] getRoleArray()
    {
        return roleArray != null ? roleArray : new String[0];
    }

    public void setRoleArray(String[] roleArray)
    {
        this.roleArray = roleArray;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    public Date getCreated()
    {
        return created;
    }

    public void setCreated(Date created)
    {
        this.created = created;
    }

    public Date getValidUntil()
    {
        return validUntil;
    }

    public void setValidUntil(Date validUntil)
    {
        this.validUntil = validUntil;
    }

    public Date getDestroyed()
    {
        return destroyed;
    }

    public void setDestroyed(Date destroyed)
    {
        this.destroyed = destroyed;
    }

    /**
     * Identity rests on id alone, and a null id hashes to 0.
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
        if (!(object instanceof LoginSessionNoJpa)) {
            return false;
        }
        LoginSessionNoJpa other = (LoginSessionNoJpa) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    /**
     * The token is left out: it is the credential of the session and the tools print this text.
     */
    @Override
    public String toString()
    {
        return "LoginSession{" +
                "id=" + id +
                ", idUser=" + idUser +
                ", username=" + username +
                ", roles=" + Arrays.toString(roleArray) +
                ", note=" + note +
                ", created=" + created +
                ", validUntil=" + validUntil +
                ", destroyed=" + destroyed +
                '}';
    }
}
