/*
 * JAXB-mapped record of one data resource, written as a `resource` element with idResource and
 * units as attributes and description as the element text. Equality and hash depend only on
 * idResource, so a HashSet such as the one in ExportBag keeps one entry per id, whatever the
 * description or units are.
 */
package cyvalio.sensnet.api.entity.export;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "resource")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataResourceExport {
    
    @XmlAttribute protected int idResource;
    @XmlValue protected String description;
    @XmlAttribute protected String units;
    
    @Override
    public int hashCode() {
        int hash = 3;
        // The hash uses only idResource to stay consistent with equals; for example, idResource 5
        // gives 89*3+5 = 272.
        hash = 89 * hash + this.idResource;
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
        final DataResourceExport other = (DataResourceExport) obj;
        if (this.idResource != other.idResource) {
            return false;
        }
        return true;
    }

    public int getIdResource() {
        return idResource;
    }

    public String getDescription() {
        return description;
    }

    public String getUnits() {
        return units;
    }

    public void setIdResource(int idResource) {
        this.idResource = idResource;
    }
    
    /**
     * When wasNull is true the stored description is null, whatever string was passed; when it is
     * false the string is kept as given.
     */
    public void setDescription(String description, boolean wasNull) {
        this.description = wasNull ? null : description;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    @Override
    public String toString() {
        return "DataResourceExport{" + "idResource=" + idResource + ", description=" + description + ", units=" + units + '}';
    }
    
}
