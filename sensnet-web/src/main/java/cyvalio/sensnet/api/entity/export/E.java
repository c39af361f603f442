package cyvalio.sensnet.api.entity.export;

import java.math.BigDecimal;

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
@XmlType(name = "")
@XmlRootElement(name = "e")
public class E{

    /**
     * Field access maps every field to an XML attribute of the e element. All fields are boxed, so
     * a missing attribute reads as null and a null field is left out on output.
     */
    @XmlAttribute(name = "n")
    protected String n;

    @XmlAttribute(name = "u")
    protected String u;

    /**
     * v and s are BigDecimal, so decimal text is read and written without binary floating-point
     * rounding.
     */
    @XmlAttribute(name = "v")
    protected BigDecimal v;

    @XmlAttribute(name = "sv")
    protected String sv;

    @XmlAttribute(name = "bv")
    protected Boolean bv;

    @XmlAttribute(name = "s")
    protected BigDecimal s;

    /**
     * t and ut are Long. Null means the attribute is absent, which is different from 0.
     */
    @XmlAttribute(name = "t")
    protected Long t;

    @XmlAttribute(name = "ut")
    protected Long ut;

    /**
     * Gets the value of the n property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getN() {
        return n;
    }

    /**
     * Sets the value of the n property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setN(final String value) {
        this.n = value;
    }

    /**
     * Gets the value of the u property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getU() {
        return u;
    }

    /**
     * Sets the value of the u property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setU(final String value) {
        this.u = value;
    }

    /**
     * Gets the value of the v property.
     *
     * @return possible object is {@link BigDecimal }
     *
     */
    public BigDecimal getV() {
        return v;
    }

    /**
     * Sets the value of the v property.
     *
     * @param value allowed object is {@link BigDecimal }
     *
     */
    public void setV(final BigDecimal value) {
        this.v = value;
    }

    /**
     * Gets the value of the sv property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getSv() {
        return sv;
    }

    /**
     * Sets the value of the sv property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setSv(final String value) {
        this.sv = value;
    }

    /**
     * Gets the value of the bv property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public Boolean isBv() {
        // This returns the Boolean wrapper and may be null. Binding goes through the field, so the
        // is- prefix has no effect on the XML.
        return bv;
    }

    /**
     * Sets the value of the bv property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setBv(final Boolean value) {
        this.bv = value;
    }

    /**
     * Gets the value of the s property.
     *
     * @return possible object is {@link BigDecimal }
     *
     */
    public BigDecimal getS() {
        return s;
    }

    /**
     * Sets the value of the s property.
     *
     * @param value allowed object is {@link BigDecimal }
     *
     */
    public void setS(final BigDecimal value) {
        this.s = value;
    }

    /**
     * Gets the value of the t property.
     *
     * @return possible object is {@link Long }
     *
     */
    public Long getT() {
        return t;
    }

    /**
     * Sets the value of the t property.
     *
     * @param value allowed object is {@link Long }
     *
     */
    public void setT(final Long value) {
        this.t = value;
    }

    /**
     * Gets the value of the ut property.
     *
     * @return possible object is {@link Long }
     *
     */
    public Long getUt() {
        return ut;
    }

    /**
     * Sets the value of the ut property.
     *
     * @param value allowed object is {@link Long }
     *
     */
    public void setUt(final Long value) {
        this.ut = value;
    }

}
