/*
 * Criteria metamodel for the status parameter entity: its embedded composite key, the related
 * status row and an Integer value, all set by the JPA provider when the persistence unit starts.
 */
package cyvalio.sensnet.api.entity.db;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CurrentUnitStatusParam.class)
public class CurrentUnitStatusParam_ { 

    public static volatile SingularAttribute<CurrentUnitStatusParam, CurrentUnitStatusParamPK> currentUnitStatusParamPK;
    public static volatile SingularAttribute<CurrentUnitStatusParam, CurrentUnitStatus> currentUnitStatus;
    public static volatile SingularAttribute<CurrentUnitStatusParam, Integer> value;

}
