/*
 * Binds a gauge id and its value to XML attributes through the annotated getters; equals and
 * hashCode both use just these two fields, so equal records hash alike.
 */
package cyvalio.sensnet.core;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A gauge configuration record mapped to a "gauge" XML element, with its two fields as
 * attributes. On the wire the value takes one byte.
 */
@XmlRootElement(name="gauge")
public final class GaugeCfg {
    short gaugeId;
    int value;

    /**
     * JAXB creates instances through this no-argument constructor and then fills the properties
     * through the setters.
     */
    protected GaugeCfg() {
    }

    public GaugeCfg(short gaugeId, int value) {
        this.gaugeId = gaugeId;
        this.value = value;
    }

    @XmlAttribute
    public short getGaugeId() {
        return gaugeId;
    }

    public void setGaugeId(short gaugeId) {
        this.gaugeId = gaugeId;
    }

    @XmlAttribute
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The short widens to int: for gaugeId 1 and value 2, 7*89+1 = 624, then 624*89+2 = 55538.
        hash = 89 * hash + this.gaugeId;
        hash = 89 * hash + this.value;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The class is final, so this exact-class test acts as instanceof would once null is ruled
        // out above.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GaugeCfg other = (GaugeCfg) obj;
        if (this.gaugeId != other.gaugeId) {
            return false;
        }
        if (this.value != other.value) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "GaugeCfg{" + "gaugeId=" + gaugeId + ", value=" + value + '}';
    }
}
