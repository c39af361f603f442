/*
 * Maps current_unit_status, the current state of one unit, as a JPA entity keyed by the same
 * id_unit value as its catalogue row. It holds an integer status, conn, gsm and gps error codes, a
 * GPS position, command fields, a firmware number, the time of the last registration packet and a
 * deploy flag. It also owns key/value parameters through CurrentUnitStatusParam. Its link to
 * CurrentUnitCatalogue reads the id_unit column but never writes it, so idUnit alone decides which
 * unit a row belongs to. Equality and hashing use idUnit only.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@Table(name = "current_unit_status")
@XmlRootElement
@NamedQueries({
    @NamedQuery(name = "CurrentUnitStatus.findAll", query = "SELECT c FROM CurrentUnitStatus c"),
    @NamedQuery(name = "CurrentUnitStatus.findByIdUnit", query = "SELECT c FROM CurrentUnitStatus c WHERE c.idUnit = :idUnit"),
    @NamedQuery(name = "CurrentUnitStatus.findByStatus", query = "SELECT c FROM CurrentUnitStatus c WHERE c.status = :status"),
    @NamedQuery(name = "CurrentUnitStatus.findByConnErr", query = "SELECT c FROM CurrentUnitStatus c WHERE c.connErr = :connErr"),
    @NamedQuery(name = "CurrentUnitStatus.findByGsmErr", query = "SELECT c FROM CurrentUnitStatus c WHERE c.gsmErr = :gsmErr"),
    @NamedQuery(name = "CurrentUnitStatus.findByGpsErr", query = "SELECT c FROM CurrentUnitStatus c WHERE c.gpsErr = :gpsErr"),
    @NamedQuery(name = "CurrentUnitStatus.findByGpsX", query = "SELECT c FROM CurrentUnitStatus c WHERE c.gpsX = :gpsX"),
    @NamedQuery(name = "CurrentUnitStatus.findByGpsY", query = "SELECT c FROM CurrentUnitStatus c WHERE c.gpsY = :gpsY"),
    @NamedQuery(name = "CurrentUnitStatus.findByCmdDelay", query = "SELECT c FROM CurrentUnitStatus c WHERE c.cmdDelay = :cmdDelay"),
    @NamedQuery(name = "CurrentUnitStatus.findByCmdRequest", query = "SELECT c FROM CurrentUnitStatus c WHERE c.cmdRequest = :cmdRequest"),
    @NamedQuery(name = "CurrentUnitStatus.findByFwVer", query = "SELECT c FROM CurrentUnitStatus c WHERE c.fwVer = :fwVer")})
public class CurrentUnitStatus implements Serializable {

    // A primitive boolean is never null, so @NotNull always passes here. Every constructor in this
    // class leaves the flag false, and false is stored unless setToBeDeployed is called.
    @Basic(optional = false)
    @NotNull
    @Column(name = "to_be_deployed", nullable = false)
    private boolean toBeDeployed;
    private static final long serialVersionUID = 1L;
    @Id
    @Basic(optional = false)
    @NotNull
    @Column(name = "id_unit", nullable = false)
    private Short idUnit;
    // The int and double columns below follow the same rule: an unset value is saved as 0 or 0.0
    // rather than rejected. Fill them through the nine-argument constructor or the setters before
    // persisting.
    @Basic(optional = false)
    @NotNull
    @Column(name = "status", nullable = false)
    private int status;
    @Basic(optional = false)
    @NotNull
    @Column(name = "conn_err", nullable = false)
    private int connErr;
    @Basic(optional = false)
    @NotNull
    @Column(name = "gsm_err", nullable = false)
    private int gsmErr;
    @Basic(optional = false)
    @NotNull
    @Column(name = "gps_err", nullable = false)
    private int gpsErr;
    @Basic(optional = false)
    @NotNull
    @Column(name = "gps_x", nullable = false)
    private double gpsX;
    @Basic(optional = false)
    @NotNull
    @Column(name = "gps_y", nullable = false)
    private double gpsY;
    @Basic(optional = false)
    @NotNull
    @Column(name = "cmd_delay", nullable = false)
    private int cmdDelay;
    @Basic(optional = false)
    @NotNull
    @Column(name = "cmd_request", nullable = false)
    private int cmdRequest;
    // Unlike the catalogue's fwVer, which links to a Firmware entity, this is a bare nullable
    // Integer column with no relationship.
    @Column(name = "fw_ver")
    private Integer fwVer;
    // TIMESTAMP keeps both the date and the time of day; the field stays null until it is set.
    @Column(name = "last_reg_packet")
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastRegPacket;
    // Inverse side: CurrentUnitStatusParam.currentUnitStatus holds the mapping, and
    // CascadeType.ALL removes a unit's parameters along with its status row.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "currentUnitStatus")
    private Collection<CurrentUnitStatusParam> currentUnitStatusParamCollection;
    // id_unit is also the primary key column, so the join is marked neither insertable nor
    // updatable, leaving idUnit as its only writer. To attach a status to a catalogue entry, set
    // idUnit to the catalogue's idUnit, because setting this field alone changes no column.
    // optional false declares that every status row has a catalogue row.
    @JoinColumn(name = "id_unit", referencedColumnName = "id_unit", nullable = false, insertable = false, updatable = false)
    @OneToOne(optional = false)
    private CurrentUnitCatalogue currentUnitCatalogue;

    public CurrentUnitStatus() {
    }

    public CurrentUnitStatus(Short idUnit) {
        this.idUnit = idUnit;
    }

    // Sets every non-null column except toBeDeployed, which stays false. fwVer, lastRegPacket and
    // both relationships stay null.
    public CurrentUnitStatus(Short idUnit, int status, int connErr, int gsmErr, int gpsErr, double gpsX, double gpsY, int cmdDelay, int cmdRequest) {
        this.idUnit = idUnit;
        this.status = status;
        this.connErr = connErr;
        this.gsmErr = gsmErr;
        this.gpsErr = gpsErr;
        this.gpsX = gpsX;
        this.gpsY = gpsY;
        this.cmdDelay = cmdDelay;
        this.cmdRequest = cmdRequest;
    }

    public Short getIdUnit() {
        return idUnit;
    }

    public void setIdUnit(Short idUnit) {
        this.idUnit = idUnit;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getConnErr() {
        return connErr;
    }

    public void setConnErr(int connErr) {
        this.connErr = connErr;
    }

    public int getGsmErr() {
        return gsmErr;
    }

    public void setGsmErr(int gsmErr) {
        this.gsmErr = gsmErr;
    }

    public int getGpsErr() {
        return gpsErr;
    }

    public void setGpsErr(int gpsErr) {
        this.gpsErr = gpsErr;
    }

    public double getGpsX() {
        return gpsX;
    }

    public void setGpsX(double gpsX) {
        this.gpsX = gpsX;
    }

    public double getGpsY() {
        return gpsY;
    }

    public void setGpsY(double gpsY) {
        this.gpsY = gpsY;
    }

    public int getCmdDelay() {
        return cmdDelay;
    }

    public void setCmdDelay(int cmdDelay) {
        this.cmdDelay = cmdDelay;
    }

    public int getCmdRequest() {
        return cmdRequest;
    }

    public void setCmdRequest(int cmdRequest) {
        this.cmdRequest = cmdRequest;
    }

    public Integer getFwVer() {
        return fwVer;
    }

    public void setFwVer(Integer fwVer) {
        this.fwVer = fwVer;
    }

    public Date getLastRegPacket() {
        return lastRegPacket;
    }

    public void setLastRegPacket(Date lastRegPacket) {
        this.lastRegPacket = lastRegPacket;
    }

    @XmlTransient
    public Collection<CurrentUnitStatusParam> getCurrentUnitStatusParamCollection() {
        return currentUnitStatusParamCollection;
    }

    public void setCurrentUnitStatusParamCollection(Collection<CurrentUnitStatusParam> currentUnitStatusParamCollection) {
        this.currentUnitStatusParamCollection = currentUnitStatusParamCollection;
    }

    public CurrentUnitCatalogue getCurrentUnitCatalogue() {
        return currentUnitCatalogue;
    }

    public void setCurrentUnitCatalogue(CurrentUnitCatalogue currentUnitCatalogue) {
        this.currentUnitCatalogue = currentUnitCatalogue;
    }

    // Uses the same key-only hashing as the catalogue, so a status and its catalogue entry with id
    // 7 both hash to 7. They are still never equal, because each equals checks its own class.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idUnit != null ? idUnit.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof CurrentUnitStatus)) {
            return false;
        }
        CurrentUnitStatus other = (CurrentUnitStatus) object;
        if ((this.idUnit == null && other.idUnit != null) || (this.idUnit != null && !this.idUnit.equals(other.idUnit))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only the key, e.g. cyvalio.sensnet.api.entity.db.CurrentUnitStatus[ idUnit=7 ].
        return "cyvalio.sensnet.api.entity.db.CurrentUnitStatus[ idUnit=" + idUnit + " ]";
    }

    public boolean getToBeDeployed() {
        return toBeDeployed;
    }

    public void setToBeDeployed(boolean toBeDeployed) {
        this.toBeDeployed = toBeDeployed;
    }

}
