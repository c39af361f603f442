/*
 * Criteria metamodel for the unit status entity, listing each mapped attribute with its Java type
 * so typed queries can refer to it; the JPA provider assigns these static fields at startup, and
 * they are null before that.
 */
package cyvalio.sensnet.api.entity.db;

import java.util.Date;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CurrentUnitStatus.class)
public class CurrentUnitStatus_ { 

    /**
     * Date-valued, so comparisons on it in Criteria queries take Date operands.
     */
    public static volatile SingularAttribute<CurrentUnitStatus, Date> lastRegPacket;
    public static volatile SingularAttribute<CurrentUnitStatus, Integer> cmdDelay;
    public static volatile SingularAttribute<CurrentUnitStatus, CurrentUnitCatalogue> currentUnitCatalogue;
    public static volatile SingularAttribute<CurrentUnitStatus, Boolean> toBeDeployed;
    public static volatile SingularAttribute<CurrentUnitStatus, Integer> fwVer;
    /**
     * The only collection attribute here, so Criteria joins to the status parameter rows go
     * through it, while every other field is a single value.
     */
    public static volatile CollectionAttribute<CurrentUnitStatus, CurrentUnitStatusParam> currentUnitStatusParamCollection;
    public static volatile SingularAttribute<CurrentUnitStatus, Short> idUnit;
    public static volatile SingularAttribute<CurrentUnitStatus, Integer> connErr;
    public static volatile SingularAttribute<CurrentUnitStatus, Integer> gsmErr;
    public static volatile SingularAttribute<CurrentUnitStatus, Integer> cmdRequest;
    public static volatile SingularAttribute<CurrentUnitStatus, Integer> gpsErr;
    public static volatile SingularAttribute<CurrentUnitStatus, Double> gpsX;
    public static volatile SingularAttribute<CurrentUnitStatus, Integer> status;
    public static volatile SingularAttribute<CurrentUnitStatus, Double> gpsY;

}
