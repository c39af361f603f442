/**
 * Binds this package's JAXB types to the SenML XML namespace, with qualified elements.
 */
@XmlSchema(namespace = "urn:ietf:params:xml:ns:senml", elementFormDefault = XmlNsForm.QUALIFIED)
package cyvalio.sensnet.api.entity.export;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
