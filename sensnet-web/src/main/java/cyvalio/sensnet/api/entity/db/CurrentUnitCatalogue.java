/*
 * Maps one row of current_unit_catalogue, which holds the catalogue entry for a unit keyed by a
 * short idUnit, as a JPA entity that can also be written as XML. The named queries look units up
 * by a single column or, for per-user access, by joining the unit's roles to the users who hold
 * those roles. Most links to other unit data are the inverse side of mappings owned by the related
 * entities. They cascade every operation, so persisting or removing a catalogue row carries
 * through to its positions, topology rows, measurements, sensor statuses and unit status. Equality
 * and hashing depend on idUnit alone.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collection;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Metadata od units.
 */
@Entity
@Table(name = "current_unit_catalogue", uniqueConstraints = {
    @UniqueConstraint(columnNames = {"serial_num"})})
@XmlRootElement
@NamedQueries({
    // findByFilter and findByUserFilter compare with LIKE and add no wildcards themselves, so a
    // caller who wants a substring match passes something like "%pump%" as :filter. The per-user
    // queries use DISTINCT because a unit linked to two roles that the same user holds would
    // otherwise come back twice.
    @NamedQuery(name = "CurrentUnitCatalogue.findAll", query = "SELECT c FROM CurrentUnitCatalogue c"),
    @NamedQuery(name = "CurrentUnitCatalogue.findByFilter", query = "SELECT c FROM CurrentUnitCatalogue c WHERE c.description LIKE :filter"),
    @NamedQuery(name = "CurrentUnitCatalogue.findByIdUnit", query = "SELECT c FROM CurrentUnitCatalogue c WHERE c.idUnit = :idUnit"),
    @NamedQuery(name = "CurrentUnitCatalogue.findByUser", query = "SELECT DISTINCT c FROM CurrentUnitCatalogue c JOIN c.roleTableCollection ur "
            + "JOIN ur.userTableCollection u WHERE u.idUser = :id_user"),
    @NamedQuery(name = "CurrentUnitCatalogue.findByUserFilter", query = "SELECT DISTINCT c FROM CurrentUnitCatalogue c JOIN c.roleTableCollection ur "
            + "JOIN ur.userTableCollection u WHERE u.idUser = :id_user AND c.description LIKE :filter"),
    @NamedQuery(name = "CurrentUnitCatalogue.findByUserIdUnit", query = "SELECT DISTINCT c FROM CurrentUnitCatalogue c JOIN c.roleTableCollection ur "
            + "JOIN ur.userTableCollection u WHERE u.idUser = :id_user AND c.idUnit = :idUnit"),
    @NamedQuery(name = "CurrentUnitCatalogue.findBySerialNum", query = "SELECT c FROM CurrentUnitCatalogue c WHERE c.serialNum = :serialNum"),
    @NamedQuery(name = "CurrentUnitCatalogue.findByCfgValue", query = "SELECT c FROM CurrentUnitCatalogue c WHERE c.cfgValue = :cfgValue"),
    @NamedQuery(name = "CurrentUnitCatalogue.findByDescription", query = "SELECT c FROM CurrentUnitCatalogue c WHERE c.description = :description"),
    @NamedQuery(name = "CurrentUnitCatalogue.findByPin", query = "SELECT c FROM CurrentUnitCatalogue c WHERE c.pin = :pin")})
public class CurrentUnitCatalogue implements Serializable {

    private static final long serialVersionUID = 1L;
    // No generator is declared, so the caller must fill in idUnit before persisting a new unit,
    // within the Short range of -32768 to 32767.
    @Id
    @Basic(optional = false)
    @NotNull
    @Column(name = "id_unit", nullable = false)
    private Short idUnit;
    // BigInteger holds serial numbers of any length. The table's unique constraint on serial_num
    // rejects a second unit with the same serial number.
    @Column(name = "serial_num")
    private BigInteger serialNum;
    @Column(name = "cfg_value")
    private Integer cfgValue;
    // 2147483647 is Integer.MAX_VALUE, so the size check and column length set no practical limit
    // on description or comment.
    @Size(max = 2147483647)
    @Column(name = "description", length = 2147483647)
    private String description;
    @Size(max = 2147483647)
    @Column(name = "comment", length = 2147483647)
    private String comment;
    @Column(name = "pin")
    private Integer pin;
    // Owning side of the unit–role link: each role_unit row pairs id_unit with the role's name
    // column, and changes to this collection are what get written to that table. The user-scoped
    // named queries walk this link.
    @JoinTable(name = "role_unit", joinColumns = {
        @JoinColumn(name = "id_unit", referencedColumnName = "id_unit", nullable = false)}, inverseJoinColumns = {
        @JoinColumn(name = "role", referencedColumnName = "name", nullable = false)})
    @ManyToMany
    private Collection<RoleTable> roleTableCollection;
    // Optional link through the fw_ver column to a Firmware row's id; the field is null when no
    // firmware is set.
    @JoinColumn(name = "fw_ver", referencedColumnName = "id")
    @ManyToOne(optional = true)
    private Firmware fwVer;
    // mappedBy means UnitPosition.idUnit owns the foreign key, so adding to this collection alone
    // writes nothing and the position's own reference must be set. CascadeType.ALL includes
    // remove, so deleting the unit also deletes its positions, and the same applies to the
    // collections and links below.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "idUnit")
    private Collection<UnitPosition> unitPositionCollection;
    // Topology rows that name this unit in their idUnitMaster field. This differs from
    // currentNetworkTopology below, which is the single topology row that points back here through
    // its currentUnitCatalogue field.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "idUnitMaster")
    private Collection<CurrentNetworkTopology> currentNetworkTopologyCollection;
    @OneToOne(cascade = CascadeType.ALL, mappedBy = "currentUnitCatalogue")
    private CurrentNetworkTopology currentNetworkTopology;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "idUnit")
    private Collection<Measurement> measurementCollection;
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "currentUnitCatalogue")
    private Collection<CurrentSensorStatus> currentSensorStatusCollection;
    // CurrentUnitStatus uses its id_unit column both as its own id and as this link, so a unit and
    // its status share one key value.
    @OneToOne(cascade = CascadeType.ALL, mappedBy = "currentUnitCatalogue")
    private CurrentUnitStatus currentUnitStatus;

    public CurrentUnitCatalogue() {
    }

    public CurrentUnitCatalogue(Short idUnit) {
        this.idUnit = idUnit;
    }

    public Short getIdUnit() {
        return idUnit;
    }

    public void setIdUnit(Short idUnit) {
        this.idUnit = idUnit;
    }

    public BigInteger getSerialNum() {
        return serialNum;
    }

    public void setSerialNum(BigInteger serialNum) {
        this.serialNum = serialNum;
    }

    public Integer getCfgValue() {
        return cfgValue;
    }

    public void setCfgValue(Integer cfgValue) {
        this.cfgValue = cfgValue;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getPin() {
        return pin;
    }

    public void setPin(Integer pin) {
        this.pin = pin;
    }

    // XmlTransient keeps the collection out of XML output, as on the other annotated collection
    // getters. The single topology and status links are not marked and stay in.
    @XmlTransient
    public Collection<RoleTable> getRoleTableCollection() {
        return roleTableCollection;
    }

    public void setRoleTableCollection(Collection<RoleTable> roleTableCollection) {
        this.roleTableCollection = roleTableCollection;
    }

    public Firmware getFwVer() {
        return fwVer;
    }

    public void setFwVer(Firmware fwVer) {
        this.fwVer = fwVer;
    }

    @XmlTransient
    public Collection<UnitPosition> getUnitPositionCollection() {
        return unitPositionCollection;
    }

    public void setUnitPositionCollection(Collection<UnitPosition> unitPositionCollection) {
        this.unitPositionCollection = unitPositionCollection;
    }

    @XmlTransient
    public Collection<CurrentNetworkTopology> getCurrentNetworkTopologyCollection() {
        return currentNetworkTopologyCollection;
    }

    public void setCurrentNetworkTopologyCollection(Collection<CurrentNetworkTopology> currentNetworkTopologyCollection) {
        this.currentNetworkTopologyCollection = currentNetworkTopologyCollection;
    }

    public CurrentNetworkTopology getCurrentNetworkTopology() {
        return currentNetworkTopology;
    }

    public void setCurrentNetworkTopology(CurrentNetworkTopology currentNetworkTopology) {
        this.currentNetworkTopology = currentNetworkTopology;
    }

    @XmlTransient
    public Collection<Measurement> getMeasurementCollection() {
        return measurementCollection;
    }

    public void setMeasurementCollection(Collection<Measurement> measurementCollection) {
        this.measurementCollection = measurementCollection;
    }

    @XmlTransient
    public Collection<CurrentSensorStatus> getCurrentSensorStatusCollection() {
        return currentSensorStatusCollection;
    }

    public void setCurrentSensorStatusCollection(Collection<CurrentSensorStatus> currentSensorStatusCollection) {
        this.currentSensorStatusCollection = currentSensorStatusCollection;
    }

    public CurrentUnitStatus getCurrentUnitStatus() {
        return currentUnitStatus;
    }

    public void setCurrentUnitStatus(CurrentUnitStatus currentUnitStatus) {
        this.currentUnitStatus = currentUnitStatus;
    }

    // Hashes idUnit only, to match equals. For example, unit 7 hashes to 7, and an instance
    // without an id hashes to 0.
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (idUnit != null ? idUnit.hashCode() : 0);
        return hash;
    }

    // Compares idUnit only: two objects with idUnit 5 are equal whatever their other fields hold,
    // and a null idUnit is equal only to another null idUnit. The instanceof check also accepts
    // subclasses.
    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set
        if (!(object instanceof CurrentUnitCatalogue)) {
            return false;
        }
        CurrentUnitCatalogue other = (CurrentUnitCatalogue) object;
        if ((this.idUnit == null && other.idUnit != null) || (this.idUnit != null && !this.idUnit.equals(other.idUnit))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints only scalar fields, so no related entity or collection is touched.
        return "CurrentUnitCatalogue{" + "idUnit=" + idUnit + ", serialNum=" + serialNum + ", description=" + description + ", comment=" + comment + '}';
    }

    // Holds the raw firmware patch bytes in a large-object column. The getter hands out the stored
    // array itself, so writing into it changes the entity's state.
    @Lob
    @Column(name = "fw_patch")
    private byte[] fwPatch;

    public byte[] getFwPatch() {
        return fwPatch;
    }

    public void setFwPatch(byte[] fwPatch) {
        this.fwPatch = fwPatch;
    }

}
