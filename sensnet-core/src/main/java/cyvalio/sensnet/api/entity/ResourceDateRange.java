/*
 * Describes the earliest and latest dates for one resource id, marshalled by JAXB as an rdr
 * element with all three fields as attributes. An instance can be built from SQL timestamps or
 * filled through the setters.
 */
package cyvalio.sensnet.api.entity;

import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "rdr")
@XmlAccessorType(XmlAccessType.FIELD)
public class ResourceDateRange
{

    @XmlAttribute
    protected int resource;

    @XmlAttribute
    protected Date min;

    @XmlAttribute
    protected Date max;

    /**
     * Needed by JAXB for unmarshalling; it leaves resource at 0 and both dates null.
     */
    public ResourceDateRange()
    {
    }

    /**
     * Accepts java.sql.Timestamp, a subclass of Date, and stores it in the Date fields as is. A
     * null timestamp stays null, and its attribute is then left out of the XML.
     */
    public ResourceDateRange(int resource, Timestamp min, Timestamp max)
    {
        this.resource = resource;
        this.min = min;
        this.max = max;
    }

    public int getResource()
    {
        return resource;
    }

    public void setResource(int resource)
    {
        this.resource = resource;
    }

    public Date getMin()
    {
        return min;
    }

    public void setMin(Date min)
    {
        this.min = min;
    }

    public Date getMax()
    {
        return max;
    }

    public void setMax(Date max)
    {
        this.max = max;
    }

    @Override
    public String toString()
    {
        return "ResourceDateRange{" +
                "resource=" + resource +
                ", min=" + min +
                ", max=" + max +
                '}';
    }
}
