package cyvalio.sensnet.api.entity.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The number of measurements one unit stored in a time range. JAXB reads the fields, and both
 * become attributes.
 */
@XmlRootElement(name = "unitStatistics")
@XmlAccessorType(XmlAccessType.FIELD)
public class UnitStatisticsValue {

    @XmlAttribute protected short idUnit;
    @XmlAttribute protected int count;

    public short getIdUnit() {
        return idUnit;
    }

    public int getCount() {
        return count;
    }

    public void setIdUnit(short idUnit) {
        this.idUnit = idUnit;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "UnitStatisticsValue{" + "idUnit=" + idUnit + ", count=" + count + '}';
    }

}
