/*
 * JPA static metamodel for ConfigTable, which the provider fills in so Criteria queries get typed
 * paths to key and value.
 */
package cyvalio.sensnet.api.entity.db;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ConfigTable.class)
public class ConfigTable_ { 

    public static volatile SingularAttribute<ConfigTable, String> value;
    public static volatile SingularAttribute<ConfigTable, String> key;

}
