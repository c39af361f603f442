package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A user account. The password column holds Conversion.encodePassword(username, password), or
 * "none"; the login token fields serve the password reset by mail.
 */
@Entity
@Table(name = "user_table", uniqueConstraints = {
    @UniqueConstraint(columnNames = {"username"})})
@XmlRootElement
@NamedQueries({
    // findByFilter passes :filter straight to LIKE, so callers supply the wildcards. The
    // findByAdmin queries keep the users an application admin may manage: those sharing with the
    // admin (:adminId) at least one role that is not an access category ("role:..."). DISTINCT
    // lists a user once when several such roles are shared.
    @NamedQuery(name = "UserTable.findByUsername", query = "SELECT u FROM UserTable u WHERE u.username = :username"),
    @NamedQuery(name = "UserTable.findByUsernamePassword", query = "SELECT u FROM UserTable u WHERE u.username = :username AND u.password = :password"),
    @NamedQuery(name = "UserTable.findByLoginToken", query = "SELECT u FROM UserTable u WHERE u.loginToken = :loginToken"),
    @NamedQuery(name = "UserTable.findByFilter", query = "SELECT u FROM UserTable u WHERE u.username LIKE :filter"),
    @NamedQuery(name = "UserTable.findByAdmin", query = "SELECT DISTINCT u FROM UserTable u JOIN u.roleTableCollection r "
            + "JOIN r.userTableCollection a WHERE a.idUser = :adminId AND r.name NOT LIKE 'role:%'"),
    @NamedQuery(name = "UserTable.findByAdminFilter", query = "SELECT DISTINCT u FROM UserTable u JOIN u.roleTableCollection r "
            + "JOIN r.userTableCollection a WHERE a.idUser = :adminId AND r.name NOT LIKE 'role:%' AND u.username LIKE :filter"),
    @NamedQuery(name = "UserTable.findByAdminUsername", query = "SELECT DISTINCT u FROM UserTable u JOIN u.roleTableCollection r "
            + "JOIN r.userTableCollection a WHERE a.idUser = :adminId AND r.name NOT LIKE 'role:%' AND u.username = :username")})
public class UserTable implements Serializable {

    private static final long serialVersionUID = 1L;
    // IDENTITY means the database supplies the value on insert; AdminUserService answers it after
    // the flush.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "id_user", nullable = false)
    private Integer idUser;
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 2147483647)
    @Column(name = "username", nullable = false, length = 2147483647)
    private String username;
    @Basic(optional = false)
    @NotNull
    @Size(min = 1, max = 2147483647)
    @Column(name = "password", nullable = false, length = 2147483647)
    private String password;
    @Size(max = 2147483647)
    @Column(name = "description", length = 2147483647)
    private String description;
    // Single-use nonce of the password reset: created starts its one-hour window, accepted marks
    // it used.
    @Size(max = 2147483647)
    @Column(name = "login_token", length = 2147483647)
    private String loginToken;
    @Column(name = "login_token_created")
    @Temporal(TemporalType.TIMESTAMP)
    private Date loginTokenCreated;
    @Column(name = "login_token_accepted")
    @Temporal(TemporalType.TIMESTAMP)
    private Date loginTokenAccepted;
    // This is the owning side of the many-to-many: AdminUserService grants and revokes roles by
    // editing this collection. The role column references RoleTable.name, not a numeric id.
    @JoinTable(name = "role_user", joinColumns = {
        @JoinColumn(name = "id_user", referencedColumnName = "id_user", nullable = false)}, inverseJoinColumns = {
        @JoinColumn(name = "role", referencedColumnName = "name", nullable = false)})
    @ManyToMany
    private Collection<RoleTable> roleTableCollection;

    public UserTable() {
    }

    public UserTable(Integer idUser) {
        this.idUser = idUser;
    }

    public Integer getIdUser() {
        return idUser;
    }

    public void setIdUser(Integer idUser) {
        this.idUser = idUser;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public Date getLoginTokenCreated() {
        return loginTokenCreated;
    }

    public void setLoginTokenCreated(Date loginTokenCreated) {
        this.loginTokenCreated = loginTokenCreated;
    }

    public Date getLoginTokenAccepted() {
        return loginTokenAccepted;
    }

    public void setLoginTokenAccepted(Date loginTokenAccepted) {
        this.loginTokenAccepted = loginTokenAccepted;
    }

    @XmlTransient
    public Collection<RoleTable> getRoleTableCollection() {
        return roleTableCollection;
    }

    public void setRoleTableCollection(Collection<RoleTable> roleTableCollection) {
        this.roleTableCollection = roleTableCollection;
    }

    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idUser != null ? idUser.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof UserTable)) {
            return false;
        }
        UserTable other = (UserTable) object;
        if ((this.idUser == null && other.idUser != null) || (this.idUser != null && !this.idUser.equals(other.idUser))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The password and the login token are left out.
        return "cyvalio.sensnet.api.entity.db.UserTable[ idUser=" + idUser + ", username=" + username + " ]";
    }

}
