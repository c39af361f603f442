/*
 * Pairs a unit id with its most recent registry and measurement dates. JAXB uses its default
 * access here, so the three getters annotated as attributes decide the XML form while the private
 * fields carry no annotations.
 */
package cyvalio.sensnet.api.entity;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UnitLastStats
{
    private short id_unit;
    private Date last_registry;
    private Date last_measurement;

    @XmlAttribute
    public short getId_unit()
    {
        return id_unit;
    }

    public void setId_unit(short id_unit)
    {
        this.id_unit = id_unit;
    }

    @XmlAttribute
    public Date getLast_registry()
    {
        return last_registry;
    }

    public void setLast_registry(Date last_registry)
    {
        this.last_registry = last_registry;
    }

    @XmlAttribute
    public Date getLast_measurement()
    {
        return last_measurement;
    }

    public void setLast_measurement(Date last_measurement)
    {
        this.last_measurement = last_measurement;
    }

    /**
     * Sets all three values at once. The no-argument constructor below is still needed so JAXB can
     * unmarshal instances.
     */
    public UnitLastStats(short id_unit, Date last_registry, Date last_measurement)
    {
        this.id_unit = id_unit;
        this.last_registry = last_registry;
        this.last_measurement = last_measurement;
    }

    public UnitLastStats()
    {
    }
}
