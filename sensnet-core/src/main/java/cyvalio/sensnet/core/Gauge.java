/*
 * One gauge reading whose int value holds the raw IEEE-754 bit pattern of a float rather than a
 * number in its own right. getFloatValue turns those bits back into the float, while getValue
 * exposes the raw int, which JAXB writes as the `gauge` element text alongside the id and tag
 * attributes. Equality and hash cover id, raw bits and tag together, so two gauges with the same
 * id but different tags are distinct.
 */
package cyvalio.sensnet.core;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "gauge")
public final class Gauge {
    
    short gaugeId;
    
    /**
     * Holds float bits; for example, 1065353216 (0x3F800000) stands for 1.0f.
     */
    int value;

    /**
     * Optional; a null tag produces no attribute, and equals treats two null tags as equal.
     */
    Integer tag;
    
    @XmlAttribute
    public Integer getTag() {
        return tag;
    }

    public void setTag(Integer tag) {
        this.tag = tag;
    }

    /**
     * 
     * @return gaugeID
     */
    @XmlAttribute
    public short getGaugeId() {
        return gaugeId;
    }

    public void setGaugeId(short gaugeId) {
        this.gaugeId = gaugeId;
    }

    /**
     * Get float value from gauge.
     * @return Float parsed
     */
    public float getFloatValue() {
        // Reinterprets the stored bits without any rounding, so any NaN bit pattern comes back as
        // a NaN float.
        return Float.intBitsToFloat(value);
    }

    /**
     * Get the integer bit value for float conversion.
     */
    @XmlValue
    public int getValue() {
        return value;
    }

    /**
     * Takes raw bits, not a numeric value; to store 2.5f, pass Float.floatToIntBits(2.5f).
     */
    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + this.gaugeId;
        hash = 97 * hash + this.value;
        hash = 97 * hash + Objects.hashCode(this.tag);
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
        final Gauge other = (Gauge) obj;
        if (this.gaugeId != other.gaugeId) {
            return false;
        }
        if (this.value != other.value) {
            return false;
        }
        if (!Objects.equals(this.tag, other.tag)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows both forms, e.g. value=1065353216=1.0f.
        return "Gauge{" + "gaugeId=" + gaugeId + ", tag=" + tag + ", value=" + value + '=' + getFloatValue()+"f}";
    }

}
