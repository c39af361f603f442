/*
 * Holds a unit's catalogue data: serial number, configuration value, pin, firmware reference,
 * master id and a linked CurrentUnitStatusNoJpa. It is a serialisable bean that JAXB maps through
 * its getters and setters. Identity is idUnit alone, so two catalogue objects for the same unit
 * are equal even when their status or description differ. toString concatenates the firmware and
 * status objects, so their own toString text is nested inside.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;
import java.math.BigInteger;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CurrentUnitCatalogueNoJpa implements Serializable
{

    private static final long serialVersionUID = 1L;
    private Short idUnit;
    /**
     * Stored as BigInteger, so serial numbers beyond the range of a long still fit.
     */
    private BigInteger serialNum;
    private Integer cfgValue;
    private String description;
    private String comment;
    private Integer pin;
    private FirmwareNoJpa fwVer;
    private Short master;
    /**
     * Holds the unit's status object. This class never checks that the status carries the same
     * idUnit, so keeping the two in step is up to the caller.
     */
    private CurrentUnitStatusNoJpa currentUnitStatus;

    public CurrentUnitCatalogueNoJpa()
    {
    }

    public CurrentUnitCatalogueNoJpa(Short idUnit)
    {
        this.idUnit = idUnit;
    }

    public Short getMaster()
    {
        return master;
    }

    public void setMaster(Short master)
    {
        this.master = master;
    }

    public Short getIdUnit()
    {
        return idUnit;
    }

    public void setIdUnit(Short idUnit)
    {
        this.idUnit = idUnit;
    }

    public BigInteger getSerialNum()
    {
        return serialNum;
    }

    public void setSerialNum(BigInteger serialNum)
    {
        this.serialNum = serialNum;
    }

    public Integer getCfgValue()
    {
        return cfgValue;
    }

    public void setCfgValue(Integer cfgValue)
    {
        this.cfgValue = cfgValue;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public Integer getPin()
    {
        return pin;
    }

    public void setPin(Integer pin)
    {
        this.pin = pin;
    }

    public FirmwareNoJpa getFwVer()
    {
        return fwVer;
    }

    public void setFwVer(FirmwareNoJpa fwVer)
    {
        this.fwVer = fwVer;
    }

    public CurrentUnitStatusNoJpa getCurrentUnitStatus()
    {
        return currentUnitStatus;
    }

    public void setCurrentUnitStatus(CurrentUnitStatusNoJpa currentUnitStatus)
    {
        this.currentUnitStatus = currentUnitStatus;
    }

    @Override
    public int hashCode()
    {
        int hash = 0;
        // Hashes only idUnit, or gives 0 when it is null. The hash therefore stays stable while
        // other fields change, and the object can remain in a hash set across updates.
        hash += (idUnit != null ? idUnit.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof CurrentUnitCatalogueNoJpa)) {
            return false;
        }
        CurrentUnitCatalogueNoJpa other = (CurrentUnitCatalogueNoJpa) object;
        // Null ids compare equal to each other, and a non-null id must match by Short value. For
        // example, unit 7 equals any other catalogue object for unit 7.
        if ((this.idUnit == null && other.idUnit != null) || (this.idUnit != null && !this.idUnit.equals(other.idUnit))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        // The comment field is left out of this text.
        return "Unit{" +
                "idUnit=" + idUnit +
                ", masterUnit=" + master +
                ", serialNum=" + serialNum +
                ", cfgValue=" + cfgValue +
                ", description=" + description +
                ", pin=" + pin +
                ", fwVer=" + fwVer +
                ", status=" + currentUnitStatus +
                '}';
    }
}
