/*
 * Builds the set of classes the JAX-RS runtime registers for this application: multipart support,
 * MOXy JSON binding with its configuration class, and the resource classes of the api, gate and
 * graphics packages. getClasses gathers the providers and then, through addRestResourceClasses,
 * the resources into one set. getProperties adds a single server property that names the JSON
 * feature by its simple class name.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.util.MyMoxyJsonConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.moxy.json.MoxyJsonFeature;

/**
 * The JAX-RS application at {@code /sn/rest}. JSON is written and read by MOXy, configured as the
 * clients configure it, instead of the container's default JSON-B.
 */
@ApplicationPath("rest")
public class ApplicationConfig extends Application {

    @Override
    public Set<Class<?>> getClasses() {
        // A set, so a class added twice is still registered once.
        Set<Class<?>> resources = new HashSet<>();
        // Lets resources bind multipart form bodies, such as file uploads.
        resources.add(MultiPartFeature.class);
        resources.add(MoxyJsonFeature.class);
        // Registered beside the feature so MOXy uses this configuration and not its defaults.
        resources.add(MyMoxyJsonConfig.class);
        addRestResourceClasses(resources);
        return resources;
    }

    /**
     * Only the named JSON feature is configured, so JSON-B stays out.
     */
    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new HashMap<>();
        // The value is the simple name "MoxyJsonFeature", not the qualified class name. A new map
        // is built on each call.
        properties.put("jersey.config.server.jsonFeature", MoxyJsonFeature.class.getSimpleName());
        return properties;
    }

    /**
     * Each resource must be listed here to be served, because getClasses returns only what this
     * set holds.
     */
    private void addRestResourceClasses(Set<Class<?>> resources) {
        resources.add(cyvalio.sensnet.api.AdminConfigService.class);
        resources.add(cyvalio.sensnet.api.AdminDataResourceService.class);
        resources.add(cyvalio.sensnet.api.AdminFirmwareService.class);
        resources.add(cyvalio.sensnet.api.AdminGateService.class);
        resources.add(cyvalio.sensnet.api.AdminRoleService.class);
        resources.add(cyvalio.sensnet.api.AdminSensorService.class);
        resources.add(cyvalio.sensnet.api.AdminTopologyService.class);
        resources.add(cyvalio.sensnet.api.AdminUnitService.class);
        resources.add(cyvalio.sensnet.api.AdminUserService.class);
        resources.add(cyvalio.sensnet.api.ApiService.class);
        resources.add(cyvalio.sensnet.api.CloakConfigService.class);
        resources.add(cyvalio.sensnet.api.CloakDataResourceService.class);
        resources.add(cyvalio.sensnet.api.CloakRoleService.class);
        resources.add(cyvalio.sensnet.api.CloakSensorService.class);
        resources.add(cyvalio.sensnet.api.CloakTopologyService.class);
        resources.add(cyvalio.sensnet.api.CloakUnitService.class);
        resources.add(cyvalio.sensnet.api.CloakUserService.class);
        resources.add(cyvalio.sensnet.gate.GateService.class);
        resources.add(cyvalio.sensnet.graphics.SegmentRenderer.class);
    }
}
