/*
 * Holds one accounting entry as a JAXB element named accounting. Every public field is written as
 * an XML attribute, and callers fill the fields directly because there is no constructor logic.
 */
package cyvalio.sensnet.api.entity;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "accounting")
@XmlAccessorType(XmlAccessType.FIELD)
public class AccountingRecord
{

    @XmlAttribute
    public Date date;

    @XmlAttribute
    public String action;

    @XmlAttribute
    public int amount;

    @XmlAttribute
    public String username;

    @XmlAttribute
    public String location;
}
