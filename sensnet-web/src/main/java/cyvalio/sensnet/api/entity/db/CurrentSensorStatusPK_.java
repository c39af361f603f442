/*
 * Static metamodel for the embedded key, giving Criteria queries typed Short paths to idUnit and
 * idSensor.
 */
package cyvalio.sensnet.api.entity.db;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CurrentSensorStatusPK.class)
public class CurrentSensorStatusPK_ { 

    public static volatile SingularAttribute<CurrentSensorStatusPK, Short> idUnit;
    public static volatile SingularAttribute<CurrentSensorStatusPK, Short> idSensor;

}
