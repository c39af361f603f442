/*
 * Stateless EJB for RoleTable that adds a filtered search to the inherited operations.
 */
package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.RoleTable;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

@Stateless
public class RoleTableFacade extends AbstractFacade<RoleTable> {

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public RoleTableFacade() {
        super(RoleTable.class);
    }

    public Iterable<RoleTable> findAll(final String filter) {
        final TypedQuery<RoleTable> query = em.createNamedQuery("RoleTable.findByFilter", RoleTable.class);
        // The filter is bound as given, with no '%' added here, and the result list is returned
        // typed only as an Iterable.
        query.setParameter("filter", filter);
        return query.getResultList();
    }

}
