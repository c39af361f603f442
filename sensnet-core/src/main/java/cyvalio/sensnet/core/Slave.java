/*
 * Holds one slave's id and status as a JAXB-mapped value whose equals and hashCode use both
 * fields, so packet arrays of them compare element by element.
 */
package cyvalio.sensnet.core;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A slave status reported by a unit, mapped to a "slave" XML element with its two fields as
 * attributes.
 */
@XmlRootElement(name="slave")
public final class Slave {
    /**
     * Package-private so RegistrationPacket can fill these straight from the wire without the
     * setters.
     */
    short slaveId;
    /**
     * RegistrationPacket masks this to 0 to 255, but setStatus stores any int unchanged.
     */
    int status;

    @XmlAttribute
    public short getSlaveId() {
        return slaveId;
    }

    public void setSlaveId(short slaveId) {
        this.slaveId = slaveId;
    }

    @XmlAttribute
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int hashCode() {
        // For slaveId 3 and status 1 the hash is 83*(83*5+3)+1 = 34695.
        int hash = 5;
        hash = 83 * hash + this.slaveId;
        hash = 83 * hash + this.status;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Slave other = (Slave) obj;
        if (this.slaveId != other.slaveId) {
            return false;
        }
        if (this.status != other.status) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Slave{" + "slaveId=" + slaveId + ", status=" + status + '}';
    }
}
