package cyvalio.sensnet.core;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * A reported parameter mapped to a "param" XML element: key becomes an attribute and value the
 * text. The value is an int on the wire; a float parameter carries its IEEE 754 bits.
 */
@XmlRootElement(name="param")
public final class Param {
    short key;
    int value;

    @XmlAttribute
    public short getKey() {
        return key;
    }

    public void setKey(short key) {
        this.key = key;
    }

    @XmlValue
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * Reinterprets the bits of value without any numeric conversion: 0x3FC00000 gives 1.5f.
     */
    public float getFloatValue() {
        return Float.intBitsToFloat(value);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 59 * hash + this.key;
        hash = 59 * hash + this.value;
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
        final Param other = (Param) obj;
        if (this.key != other.key) {
            return false;
        }
        if (this.value != other.value) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Param{" + "key=" + key + ", value=" + value + '=' + getFloatValue() + "f}";
    }
}
