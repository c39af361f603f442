package cyvalio.sensnet.api.entity.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The lowest and the highest id of the measurements a user may export, both inclusive. JAXB reads
 * the fields, and both become attributes.
 */
@XmlRootElement(name = "range")
@XmlAccessorType(XmlAccessType.FIELD)
public class Range {

    @XmlAttribute protected long min;
    @XmlAttribute protected long max;

    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling.
     */
    public Range() {
    }

    public Range(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    @Override
    public String toString() {
        return "Range{" + "min=" + min + ", max=" + max + '}';
    }

}
