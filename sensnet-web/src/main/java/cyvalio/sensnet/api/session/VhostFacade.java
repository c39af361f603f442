/*
 * Stateless EJB that looks up the vhost serving a domain, on top of the generic Vhost operations
 * inherited from AbstractFacade.
 */
package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.Vhost;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
public class VhostFacade extends AbstractFacade<Vhost> {

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * Constructor.
     */
    public VhostFacade() {
        super(Vhost.class);
    }

    /**
     * @param domain domain of the vhost
     * @return the first matching vhost, or null if none exists
     */
    public Vhost findVhostByDomain(final String domain) {
        final TypedQuery<Vhost> query = em.createNamedQuery("Vhost.findByDomain", Vhost.class).setParameter("domain", domain);
        // The unique constraint on domain allows at most one row, so an unknown domain gives an
        // empty list and therefore null, not an exception.
        final List<Vhost> result = query.getResultList();
        return (result.isEmpty()) ? null : result.get(0);
    }

}
