package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A login session (ticket). The token goes into URL paths (api/{token}/...), the roles are the
 * user's role names at login time, and the session stays valid for VALIDITY after its last check
 * until it is destroyed by logout.
 */
@Entity
@Table(name = "login_session", uniqueConstraints = {
    @UniqueConstraint(columnNames = {"token"})})
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "LoginSession.findByToken", query = "SELECT l FROM LoginSession l WHERE l.token = :token")})
public class LoginSession implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * How long a session stays valid after its creation or its last check, in milliseconds (one
     * hour).
     */
    public static final long VALIDITY = 60L * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();
    // 32 random bytes give a 43-character token.
    private static final int TOKEN_BYTES = 32;

    // IDENTITY means the database supplies the value on insert.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id", nullable = false)
    private Long id;
    // The user's id_user as a plain value, not a relation to UserTable.
    @Basic(optional = false)
    @NotNull
    @Column(name = "id_user", nullable = false)
    private int idUser;
    @Size(max = 2147483647)
    @Column(name = "username", length = 2147483647)
    private String username;
    @Size(max = 2147483647)
    @Column(name = "note", length = 2147483647)
    private String note;
    // URL-safe Base64 without padding, so it needs no escaping in a path segment.
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 2147483647)
    @Column(name = "token", nullable = false, length = 2147483647)
    private String token;
    // Stored as one text column, the role names joined by commas (StringArrayConverter).
    @Convert(converter = StringArrayConverter.class)
    @Column(name = "role_array", length = 2147483647)
    private String[] roleArray;
    @Basic(optional = false)
    @NotNull
    @Column(name = "created", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date created;
    @Basic(optional = false)
    @NotNull
    @Column(name = "valid_until", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date validUntil;
    // Null while the session is open; the time of the logout afterwards.
    @Column(name = "destroyed")
    @Temporal(TemporalType.TIMESTAMP)
    private Date destroyed;

    public LoginSession() {
    }

    /**
     * A new session with a fresh random token, valid for VALIDITY from now.
     *
     * @param idUser the user's id
     * @param username the user's name
     * @param roles the user's role names
     * @param note free text of the client (ApiService puts the remote address in front)
     */
    public LoginSession(int idUser, String username, String[] roles, String note) {
        byte[] bytes = new byte[TOKEN_BYTES];
        RANDOM.nextBytes(bytes);
        this.token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        this.idUser = idUser;
        this.username = username;
        this.roleArray = roles;
        this.note = note;
        this.created = new Date();
        this.validUntil = new Date(created.getTime() + VALIDITY);
    }

    /**
     * @return true while the session is neither destroyed nor expired
     */
    public boolean isValid() {
        return destroyed == null && validUntil != null && validUntil.after(new Date());
    }

    /**
     * Extends the validity to VALIDITY from now; ApiService.check calls it on each valid check.
     */
    public void fixValidity() {
        validUntil = new Date(System.currentTimeMillis() + VALIDITY);
    }

    /**
     * Logout: marks the session destroyed now.
     */
    public void setDestroyed() {
        destroyed = new Date();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getIdUser() {
        return idUser;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return the role names, an empty array when there are none (never null)
     */
    public String[] getRoleArray() {
        return roleArray == null ? new String[0] : roleArray;
    }

    public void setRoleArray(String[] roleArray) {
        this.roleArray = roleArray;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public Date getDestroyed() {
        return destroyed;
    }

    public void setDestroyed(Date destroyed) {
        this.destroyed = destroyed;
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
        if (!(object instanceof LoginSession)) {
            return false;
        }
        LoginSession other = (LoginSession) object;
        if ((this.id == null && other.id != null) || (this.id != null && !this.id.equals(other.id))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "cyvalio.sensnet.api.entity.db.LoginSession[ id=" + id + ", idUser=" + idUser + ", username=" + username + " ]";
    }

}
