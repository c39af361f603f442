/*
 * Stateless EJB that resolves a login session from its token, alongside the generic LoginSession
 * operations inherited from AbstractFacade.
 */
package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.LoginSession;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
public class LoginSessionFacade extends AbstractFacade<LoginSession> {

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * Constructor.
     */
    public LoginSessionFacade() {
        super(LoginSession.class);
    }

    /**
     * @param token session token
     * @return the first matching login session, or null if none exists
     * @throws NoResultException
     */
    public LoginSession findLoginByToken(final String token) throws NoResultException {
        final TypedQuery<LoginSession> query = em.createNamedQuery("LoginSession.findByToken",
                LoginSession.class).setParameter("token", token);
        // Reading a list instead of a single result means that no match yields null rather than
        // NoResultException, and several rows with one token yield the first one returned.
        final List<LoginSession> result = query.getResultList();
        return (result.isEmpty()) ? null : result.get(0);
    }
}
