/*
 * Criteria metamodel for measurements. idUnit and idSensor are typed as the catalogue entities
 * rather than numbers, so Criteria paths through them reach unit and sensor catalogue fields
 * directly. value is a Float while the coordinates are Double, and readAt and receivedAt are
 * separate Date attributes.
 */
package cyvalio.sensnet.api.entity.db;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Measurement.class)
public class Measurement_ { 

    public static volatile SingularAttribute<Measurement, CurrentUnitCatalogue> idUnit;
    public static volatile SingularAttribute<Measurement, CurrentSensorCatalogue> idSensor;
    public static volatile SingularAttribute<Measurement, Long> id;
    public static volatile SingularAttribute<Measurement, Integer> tag;
    public static volatile SingularAttribute<Measurement, Date> readAt;
    public static volatile SingularAttribute<Measurement, Date> receivedAt;
    public static volatile SingularAttribute<Measurement, Float> value;
    public static volatile SingularAttribute<Measurement, Double> gpsX;
    public static volatile SingularAttribute<Measurement, Double> gpsY;

}
