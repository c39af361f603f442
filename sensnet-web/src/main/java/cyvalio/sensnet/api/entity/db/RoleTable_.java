/*
 * Criteria metamodel for roles, whose String name is also the column that role_resource refers to.
 * Three collection attributes let queries join from a role to its users, its unit catalogue
 * entries and its data resources.
 */
package cyvalio.sensnet.api.entity.db;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(RoleTable.class)
public class RoleTable_ { 

    public static volatile CollectionAttribute<RoleTable, UserTable> userTableCollection;
    public static volatile CollectionAttribute<RoleTable, CurrentUnitCatalogue> currentUnitCatalogueCollection;
    public static volatile SingularAttribute<RoleTable, String> name;
    public static volatile SingularAttribute<RoleTable, String> description;
    public static volatile CollectionAttribute<RoleTable, DataResource> dataResourceCollection;

}
