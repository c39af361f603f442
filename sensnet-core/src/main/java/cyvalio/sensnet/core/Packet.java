package cyvalio.sensnet.core;

import java.io.IOException;

import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * This lists the subclasses so JAXB can bind them when working from Packet.
 */
@XmlSeeAlso({
    ConfigurationPacket.class, 
    RegistrationPacket.class, 
    SurveyorPacket.class,
})
public abstract class Packet {

    /**
     * VER_2014 marked null it is old packet version.
     */
    public static final Short VER_2014 = null;
    
    /**
     * VER_2015 marked value is packet new version.
     */
    public static final Short VER_2015 = 0;
    
    @Override
    abstract public String toString();
    
    public abstract byte[] toArray() throws IOException;

    abstract public int getPin();

    abstract public Short getVersion();

    abstract public short getUnitId();
}
