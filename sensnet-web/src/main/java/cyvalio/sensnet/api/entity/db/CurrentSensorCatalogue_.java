/*
 * Static metamodel for CurrentSensorCatalogue, filled in by the JPA provider. The
 * CollectionAttribute fields let Criteria queries join from a sensor to its statuses and
 * measurements. The SingularAttribute fields address its id, description and resource.
 */
package cyvalio.sensnet.api.entity.db;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CurrentSensorCatalogue.class)
public class CurrentSensorCatalogue_ { 

    public static volatile CollectionAttribute<CurrentSensorCatalogue, CurrentSensorStatus> currentSensorStatusCollection;
    public static volatile SingularAttribute<CurrentSensorCatalogue, DataResource> resource;
    public static volatile SingularAttribute<CurrentSensorCatalogue, String> description;
    public static volatile SingularAttribute<CurrentSensorCatalogue, Short> idSensor;
    public static volatile CollectionAttribute<CurrentSensorCatalogue, Measurement> measurementCollection;

}
