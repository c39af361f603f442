/*
 * Criteria metamodel for users. The login token has its own String attribute plus two Date
 * attributes for when it was created and accepted, and roleTableCollection joins users to roles,
 * which is the far end of the path that DataResource.findByUser walks.
 */
package cyvalio.sensnet.api.entity.db;

import java.util.Date;

import javax.persistence.metamodel.CollectionAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(UserTable.class)
public class UserTable_ { 

    public static volatile SingularAttribute<UserTable, Integer> idUser;
    public static volatile SingularAttribute<UserTable, String> password;
    public static volatile SingularAttribute<UserTable, Date> loginTokenAccepted;
    public static volatile SingularAttribute<UserTable, String> loginToken;
    public static volatile SingularAttribute<UserTable, String> description;
    public static volatile SingularAttribute<UserTable, Date> loginTokenCreated;
    public static volatile CollectionAttribute<UserTable, RoleTable> roleTableCollection;
    public static volatile SingularAttribute<UserTable, String> username;

}
