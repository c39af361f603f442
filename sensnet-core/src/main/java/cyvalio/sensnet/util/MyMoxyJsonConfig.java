package cyvalio.sensnet.util;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.moxy.json.MoxyJsonConfig;

/**
 * The MOXy JSON settings that the server and the tools both register, so each reads what the
 * other writes: no root element (an object is the plain JSON object, a list a JSON array),
 * attributes without a prefix under their own names, @XmlValue text under "value", empty
 * collections written as [], and compact output.
 */
@Provider
public class MyMoxyJsonConfig implements ContextResolver<MoxyJsonConfig> {

    private final MoxyJsonConfig config = new MoxyJsonConfig()
            .setIncludeRoot(false)
            .setAttributePrefix(null)
            .setValueWrapper("value")
            .setMarshalEmptyCollections(true)
            .setFormattedOutput(false);

    @Override
    public MoxyJsonConfig getContext(Class<?> objectType) {
        return config;
    }
}
