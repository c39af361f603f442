/*
 * Criteria metamodel for the login session entity. Most attributes are single values: a Long id,
 * the user id and username, a token string, Date attributes for created, destroyed and validUntil,
 * and a note. roleArray is typed String[], so it is a single attribute and cannot be joined like a
 * collection.
 */
package cyvalio.sensnet.api.entity.db;

import java.util.Date;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(LoginSession.class)
public class LoginSession_ { 

    public static volatile SingularAttribute<LoginSession, Integer> idUser;
    public static volatile SingularAttribute<LoginSession, String> note;
    public static volatile SingularAttribute<LoginSession, Date> destroyed;
    public static volatile SingularAttribute<LoginSession, Date> created;
    public static volatile SingularAttribute<LoginSession, Date> validUntil;
    public static volatile SingularAttribute<LoginSession, Long> id;
    public static volatile SingularAttribute<LoginSession, String[]> roleArray;
    public static volatile SingularAttribute<LoginSession, String> token;
    public static volatile SingularAttribute<LoginSession, String> username;

}
