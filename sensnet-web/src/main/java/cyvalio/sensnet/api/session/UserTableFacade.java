package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.UserTable;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Look-ups of user accounts. An adminId restricts the result to the users that application admin
 * may manage (see UserTable.findByAdmin).
 *
 * @see UserTable
 */
@Stateless
public class UserTableFacade extends AbstractFacade<UserTable> {

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * Constructor of UserTableFacade.
     *
     */
    public UserTableFacade() {
        super(UserTable.class);
    }

    /**
     * @param username the user name
     * @return the user, or null if none exists
     */
    public UserTable findIdentity(final String username) {
        final TypedQuery<UserTable> query = em.createNamedQuery("UserTable.findByUsername", UserTable.class);
        query.setParameter("username", username);
        return first(query.getResultList());
    }

    /**
     * @param username the user name
     * @param encodedPassword Conversion.encodePassword(username, password)
     * @return the user, or null if the name or the password does not match
     */
    public UserTable findIdentity(final String username, final String encodedPassword) {
        final TypedQuery<UserTable> query = em.createNamedQuery("UserTable.findByUsernamePassword", UserTable.class);
        query.setParameter("username", username);
        query.setParameter("password", encodedPassword);
        return first(query.getResultList());
    }

    /**
     * @param username the user name
     * @param adminId id_user of the application admin
     * @return the user, or null if none exists or the admin may not manage it
     */
    public UserTable findIdentity(final String username, final int adminId) {
        final TypedQuery<UserTable> query = em.createNamedQuery("UserTable.findByAdminUsername", UserTable.class);
        query.setParameter("username", username);
        query.setParameter("adminId", adminId);
        return first(query.getResultList());
    }

    /**
     * @param loginToken the password reset nonce sent by mail
     * @return the user holding it, or null if none does
     */
    public UserTable findIdentityByLoginToken(final String loginToken) {
        final TypedQuery<UserTable> query = em.createNamedQuery("UserTable.findByLoginToken", UserTable.class);
        query.setParameter("loginToken", loginToken);
        return first(query.getResultList());
    }

    /**
     * @param filter LIKE pattern of the user name, bound unchanged
     * @return the matching users
     */
    public List<UserTable> findAll(final String filter) {
        final TypedQuery<UserTable> query = em.createNamedQuery("UserTable.findByFilter", UserTable.class);
        query.setParameter("filter", filter);
        return query.getResultList();
    }

    /**
     * @param adminId id_user of the application admin
     * @return the users the admin may manage
     */
    public List<UserTable> findAll(final int adminId) {
        final TypedQuery<UserTable> query = em.createNamedQuery("UserTable.findByAdmin", UserTable.class);
        query.setParameter("adminId", adminId);
        return query.getResultList();
    }

    /**
     * @param filter LIKE pattern of the user name, bound unchanged
     * @param adminId id_user of the application admin
     * @return the matching users the admin may manage
     */
    public List<UserTable> findAll(final String filter, final int adminId) {
        final TypedQuery<UserTable> query = em.createNamedQuery("UserTable.findByAdminFilter", UserTable.class);
        query.setParameter("filter", filter);
        query.setParameter("adminId", adminId);
        return query.getResultList();
    }

    // The user name is unique, so there is at most one row; none gives null.
    private static UserTable first(final List<UserTable> result) {
        return result.isEmpty() ? null : result.get(0);
    }

}
