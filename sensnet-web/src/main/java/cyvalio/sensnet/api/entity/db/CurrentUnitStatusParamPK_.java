/*
 * Typed metamodel for the composite key, filled by the JPA provider at startup so Criteria queries
 * can name idUnit and key without strings.
 */
package cyvalio.sensnet.api.entity.db;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CurrentUnitStatusParamPK.class)
public class CurrentUnitStatusParamPK_ { 

    public static volatile SingularAttribute<CurrentUnitStatusParamPK, Short> idUnit;
    public static volatile SingularAttribute<CurrentUnitStatusParamPK, Integer> key;

}
