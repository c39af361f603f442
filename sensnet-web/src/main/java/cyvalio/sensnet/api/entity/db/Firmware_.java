/*
 * Criteria metamodel for the firmware entity: data is typed byte[], created is a Date, and
 * currentUnitCatalogueCollection supports joins from a firmware to unit catalogue entries. The
 * provider fills the fields at startup.
 */
package cyvalio.sensnet.api.entity.db;

import java.util.Date;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Firmware.class)
public class Firmware_ { 

    public static volatile SingularAttribute<Firmware, byte[]> data;
    public static volatile SingularAttribute<Firmware, Date> created;
    public static volatile CollectionAttribute<Firmware, CurrentUnitCatalogue> currentUnitCatalogueCollection;
    public static volatile SingularAttribute<Firmware, String> description;
    public static volatile SingularAttribute<Firmware, String> developer;
    public static volatile SingularAttribute<Firmware, Integer> id;

}
