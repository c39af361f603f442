/*
 * Captures the live status of one unit: a status code, three error fields, a GPS position, command
 * delay and request values, a firmware value and a deployment flag. It is a serialisable bean that
 * JAXB maps through its getters and setters, and CurrentUnitCatalogueNoJpa holds one as the unit's
 * current status. Equality and hashing use idUnit alone, so two snapshots of the same unit compare
 * equal even when their readings differ.
 */
package cyvalio.sensnet.api.entity.db;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CurrentUnitStatusNoJpa implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Set only through setToBeDeployed; no constructor sets it, so it starts false.
     */
    private boolean toBeDeployed;

    private Short idUnit;
    private int status;
    private int connErr;
    private int gsmErr;
    private int gpsErr;
    private double gpsX;
    private double gpsY;
    private int cmdDelay;
    private int cmdRequest;
    /**
     * Boxed so it can be null, unlike the primitive fields, which default to 0 or 0.0 when not
     * given.
     */
    private Integer fwVer;

    public CurrentUnitStatusNoJpa()
    {
    }

    public CurrentUnitStatusNoJpa(Short idUnit)
    {
        this.idUnit = idUnit;
    }

    /**
     * Sets every field except fwVer and toBeDeployed, which stay null and false.
     */
    public CurrentUnitStatusNoJpa(Short idUnit, int status, int connErr, int gsmErr, int gpsErr, double gpsX, double gpsY, int cmdDelay, int cmdRequest)
    {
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

    public Short getIdUnit()
    {
        return idUnit;
    }

    public void setIdUnit(Short idUnit)
    {
        this.idUnit = idUnit;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getConnErr()
    {
        return connErr;
    }

    public void setConnErr(int connErr)
    {
        this.connErr = connErr;
    }

    public int getGsmErr()
    {
        return gsmErr;
    }

    public void setGsmErr(int gsmErr)
    {
        this.gsmErr = gsmErr;
    }

    public int getGpsErr()
    {
        return gpsErr;
    }

    public void setGpsErr(int gpsErr)
    {
        this.gpsErr = gpsErr;
    }

    public double getGpsX()
    {
        return gpsX;
    }

    public void setGpsX(double gpsX)
    {
        this.gpsX = gpsX;
    }

    public double getGpsY()
    {
        return gpsY;
    }

    public void setGpsY(double gpsY)
    {
        this.gpsY = gpsY;
    }

    public int getCmdDelay()
    {
        return cmdDelay;
    }

    public void setCmdDelay(int cmdDelay)
    {
        this.cmdDelay = cmdDelay;
    }

    public int getCmdRequest()
    {
        return cmdRequest;
    }

    public void setCmdRequest(int cmdRequest)
    {
        this.cmdRequest = cmdRequest;
    }

    public Integer getFwVer()
    {
        return fwVer;
    }

    public void setFwVer(Integer fwVer)
    {
        this.fwVer = fwVer;
    }

    @Override
    public int hashCode()
    {
        int hash = 0;
        // Uses the hash of idUnit, or 0 when it is null, which is consistent with equals below.
        hash += (this.idUnit != null ? this.idUnit.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof CurrentUnitStatusNoJpa)) {
            return false;
        }
        CurrentUnitStatusNoJpa other = (CurrentUnitStatusNoJpa) object;
        // Uses the same id rule as the catalogue class: null equals null, and otherwise the Short
        // values must match. Status, position and error fields play no part.
        if ((this.idUnit == null && other.idUnit != null) || (this.idUnit != null && !this.idUnit.equals(other.idUnit))) {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "UnitStatus{" +
                "toBeDeployed=" + toBeDeployed +
                ", idUnit=" + idUnit +
                ", status=" + status +
                ", connErr=" + connErr +
                ", gsmErr=" + gsmErr +
                ", gpsErr=" + gpsErr +
                ", gpsX=" + gpsX +
                ", gpsY=" + gpsY +
                ", cmdDelay=" + cmdDelay +
                ", cmdRequest=" + cmdRequest +
                ", fwVer=" + fwVer +
                '}';
    }

    /**
     * Named with get rather than is. JavaBeans accepts either form for a boolean, so the property
     * is still named toBeDeployed.
     */
    public boolean getToBeDeployed()
    {
        return toBeDeployed;
    }

    public void setToBeDeployed(boolean toBeDeployed)
    {
        this.toBeDeployed = toBeDeployed;
    }
}
