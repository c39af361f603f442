/*
 * Static metamodel for CurrentNetworkTopology, populated by the JPA provider when the persistence
 * unit starts. Criteria queries use these attributes as typed paths, for example idUnitMaster to
 * join to the master unit.
 */
package cyvalio.sensnet.api.entity.db;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CurrentNetworkTopology.class)
public class CurrentNetworkTopology_ { 

    public static volatile SingularAttribute<CurrentNetworkTopology, CurrentUnitCatalogue> currentUnitCatalogue;
    public static volatile SingularAttribute<CurrentNetworkTopology, Short> idUnit;
    public static volatile SingularAttribute<CurrentNetworkTopology, CurrentUnitCatalogue> idUnitMaster;
    public static volatile SingularAttribute<CurrentNetworkTopology, Integer> status;

}
