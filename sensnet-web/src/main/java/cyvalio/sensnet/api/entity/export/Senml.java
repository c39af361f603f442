package cyvalio.sensnet.api.entity.export;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "e"
})
@XmlRootElement(name = "senml")
public class Senml{

    // With field access and no annotation, this list binds as repeated child elements named e.
    // propOrder lists it as the only child element.
    protected List<E> e;

    @XmlAttribute(name = "bn")
    protected String bn;

    @XmlAttribute(name = "bt")
    protected Long bt;

    @XmlAttribute(name = "bu")
    protected String bu;

    // ver is a boxed Integer, so leaving it null omits the attribute.
    @XmlAttribute(name = "ver")
    protected Integer ver;

    /**
     * Gets the value of the e property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any
     * modification you make to the returned list will be present inside the JAXB object. This is
     * why there is not a <CODE>set</CODE> method for the e property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getE().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link E }
     *
     */
    public List<E> getE() {
        // Lazy creation means getE never returns null and always hands back the same live list. An
        // empty list produces no e children when marshalled.
        if (e == null) {
            e = new ArrayList<>();
        }
        return this.e;
    }

    /**
     * Gets the value of the bn property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getBn() {
        return bn;
    }

    /**
     * Sets the value of the bn property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setBn(final String value) {
        this.bn = value;
    }

    /**
     * Gets the value of the bt property.
     *
     * @return possible object is {@link Long }
     *
     */
    public Long getBt() {
        return bt;
    }

    /**
     * Sets the value of the bt property.
     *
     * @param value allowed object is {@link Long }
     *
     */
    public void setBt(final Long value) {
        this.bt = value;
    }

    /**
     * Gets the value of the bu property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getBu() {
        return bu;
    }

    /**
     * Sets the value of the bu property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setBu(final String value) {
        this.bu = value;
    }

    /**
     * Gets the value of the ver property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getVer() {
        return ver;
    }

    /**
     * Sets the value of the ver property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setVer(final Integer value) {
        this.ver = value;
    }

}
