/*
 * Criteria metamodel for DataResource, set by the JPA provider at startup. The two
 * CollectionAttribute fields allow typed joins to roles and to sensor catalogue entries, so a
 * query like findByUser can be built without JPQL strings.
 */
package cyvalio.sensnet.api.entity.db;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(DataResource.class)
public class DataResource_ { 

    public static volatile SingularAttribute<DataResource, String> name;
    public static volatile SingularAttribute<DataResource, Integer> idResource;
    public static volatile SingularAttribute<DataResource, String> description;
    public static volatile SingularAttribute<DataResource, String> units;
    public static volatile SingularAttribute<DataResource, Boolean> mapLayer;
    public static volatile CollectionAttribute<DataResource, RoleTable> roleTableCollection;
    public static volatile CollectionAttribute<DataResource, CurrentSensorCatalogue> currentSensorCatalogueCollection;

}
