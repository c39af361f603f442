/*
 * Static JPA metamodel for CurrentUnitCatalogue: the persistence provider fills each public static
 * field with an attribute descriptor when the persistence unit loads. Criteria queries then use
 * these descriptors, for example a path built from CurrentUnitCatalogue_.serialNum, to refer to
 * entity attributes with checked types.
 */
package cyvalio.sensnet.api.entity.db;

import java.math.BigInteger;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(CurrentUnitCatalogue.class)
public class CurrentUnitCatalogue_ { 

    /**
     * Each field's name and type must match the entity attribute it describes. Collections use
     * CollectionAttribute because the entity declares them as Collection, and every field stays
     * null until the provider sets it.
     */
    public static volatile CollectionAttribute<CurrentUnitCatalogue, CurrentSensorStatus> currentSensorStatusCollection;
    public static volatile SingularAttribute<CurrentUnitCatalogue, BigInteger> serialNum;
    public static volatile SingularAttribute<CurrentUnitCatalogue, Firmware> fwVer;
    public static volatile SingularAttribute<CurrentUnitCatalogue, CurrentUnitStatus> currentUnitStatus;
    public static volatile SingularAttribute<CurrentUnitCatalogue, Short> idUnit;
    public static volatile SingularAttribute<CurrentUnitCatalogue, String> description;
    public static volatile CollectionAttribute<CurrentUnitCatalogue, UnitPosition> unitPositionCollection;
    public static volatile CollectionAttribute<CurrentUnitCatalogue, RoleTable> roleTableCollection;
    public static volatile CollectionAttribute<CurrentUnitCatalogue, Measurement> measurementCollection;
    public static volatile CollectionAttribute<CurrentUnitCatalogue, CurrentNetworkTopology> currentNetworkTopologyCollection;
    public static volatile SingularAttribute<CurrentUnitCatalogue, Integer> cfgValue;
    public static volatile SingularAttribute<CurrentUnitCatalogue, Integer> pin;
    public static volatile SingularAttribute<CurrentUnitCatalogue, byte[]> fwPatch;
    public static volatile SingularAttribute<CurrentUnitCatalogue, String> comment;
    public static volatile SingularAttribute<CurrentUnitCatalogue, CurrentNetworkTopology> currentNetworkTopology;

}
