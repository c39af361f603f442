/*
 * Holds the JPA static metamodel for Vhost: the persistence provider fills these attribute handles
 * so that Criteria queries can name Vhost's seven persistent fields with checked types.
 */
package cyvalio.sensnet.api.entity.db;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Vhost.class)
public class Vhost_ {

    public static volatile SingularAttribute<Vhost, String> domain;

    public static volatile SingularAttribute<Vhost, String> name;

    public static volatile SingularAttribute<Vhost, String> description;

    public static volatile SingularAttribute<Vhost, Short> zoom;

    public static volatile SingularAttribute<Vhost, Integer> idVhost;

    public static volatile SingularAttribute<Vhost, Double> gpsX;

    public static volatile SingularAttribute<Vhost, Double> gpsY;

}
