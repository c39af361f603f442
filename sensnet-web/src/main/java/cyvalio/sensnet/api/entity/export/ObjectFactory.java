package cyvalio.sensnet.api.entity.export;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java element interface
 * in the cyvalio.sensnet.api.entity.export package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the Java representation
 * for XML content. The Java representation of XML content can consist of schema derived interfaces
 * and classes representing the binding of schema type definitions, element declarations and model
 * groups. Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes
     * for package: cyvalio.sensnet.api.entity.export
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link E }
     *
     */
    public E createE() {
        // Returns a new E with every attribute null.
        return new E();
    }

    /**
     * Create an instance of {@link Senml }
     *
     */
    public Senml createSenml() {
        // Returns a new Senml whose e list is created on first access through getE.
        return new Senml();
    }
}
