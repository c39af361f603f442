/*
 * Plain JAXB-mapped value holding a slave id, a value and a serial unit number. Equality and
 * hashing cover all three fields.
 */
package cyvalio.sensnet.core;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="slave")
public final class SlaveCfg {
    short slaveId;
    int value;
    int serialUnit;

    /**
     * No-arg constructor needed by JAXB. All fields stay zero until the setters run.
     */
    protected SlaveCfg() {
    }

    public SlaveCfg(short slaveId, int value, int serialUnit) {
        this.slaveId = slaveId;
        this.value = value;
        this.serialUnit = serialUnit;
    }
    
    @XmlAttribute
    public short getSlaveId() {
        return slaveId;
    }

    public void setSlaveId(short slaveId) {
        this.slaveId = slaveId;
    }

    @XmlAttribute
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @XmlAttribute
    public int getSerialUnit() {
        return serialUnit;
    }

    public void setSerialUnit(int serialUnit) {
        this.serialUnit = serialUnit;
    }

    @Override
    public int hashCode() {
        // Folds the three fields with multiplier 97, in the same order equals checks them, so
        // equal objects hash alike.
        int hash = 7;
        hash = 97 * hash + this.slaveId;
        hash = 97 * hash + this.value;
        hash = 97 * hash + this.serialUnit;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The class is final, so this exact-class test accepts the same objects an instanceof
        // check would after the null test.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SlaveCfg other = (SlaveCfg) obj;
        if (this.slaveId != other.slaveId) {
            return false;
        }
        if (this.value != other.value) {
            return false;
        }
        if (this.serialUnit != other.serialUnit) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "SlaveCfg{" + "slaveId=" + slaveId + ", value=" + value + ", serialUnit=" + serialUnit + '}';
    }
}
