/*
 * Criteria metamodel for UnitPosition, filled by the JPA provider at startup; recordNumber is the
 * Long key, and idUnit is typed as CurrentUnitCatalogue, so paths through it reach catalogue
 * fields rather than a raw column.
 */
package cyvalio.sensnet.api.entity.db;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UnitPosition.class)
public class UnitPosition_ { 

    public static volatile SingularAttribute<UnitPosition, Long> recordNumber;
    public static volatile SingularAttribute<UnitPosition, CurrentUnitCatalogue> idUnit;
    public static volatile SingularAttribute<UnitPosition, Date> readAt;
    public static volatile SingularAttribute<UnitPosition, Date> receivedAt;
    public static volatile SingularAttribute<UnitPosition, Double> gpsX;
    public static volatile SingularAttribute<UnitPosition, Double> gpsY;

}
