/*
 * Static metamodel for CurrentSensorStatus, populated by the JPA provider at startup. Criteria
 * queries reach key parts by first taking currentSensorStatusPK and then applying
 * CurrentSensorStatusPK_ attributes. The primitive columns appear here as boxed Integer and
 * Double.
 */
package cyvalio.sensnet.api.entity.db;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CurrentSensorStatus.class)
public class CurrentSensorStatus_ { 

    public static volatile SingularAttribute<CurrentSensorStatus, CurrentSensorStatusPK> currentSensorStatusPK;
    public static volatile SingularAttribute<CurrentSensorStatus, CurrentUnitCatalogue> currentUnitCatalogue;
    public static volatile SingularAttribute<CurrentSensorStatus, Double> scale;
    public static volatile SingularAttribute<CurrentSensorStatus, Integer> tag;
    public static volatile SingularAttribute<CurrentSensorStatus, CurrentSensorCatalogue> currentSensorCatalogue;
    public static volatile SingularAttribute<CurrentSensorStatus, Integer> value;
    public static volatile SingularAttribute<CurrentSensorStatus, Double> base;

}
