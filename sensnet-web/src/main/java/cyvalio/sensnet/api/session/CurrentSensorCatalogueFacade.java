package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.CurrentSensorCatalogue;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * @see {@link CurrentSensorCatalogue}
 */
@Stateless
public class CurrentSensorCatalogueFacade extends AbstractFacade<CurrentSensorCatalogue> {

    private static final Logger LOG = Logger.getLogger(CurrentSensorCatalogueFacade.class.getName());

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * Constructor of CurrentSensorCatalogueFacade.
     *
     */
    public CurrentSensorCatalogueFacade() {
        super(CurrentSensorCatalogue.class);
    }

    /**
     * Search for CurrentSensorCatalogues of given user.
     * {@link CurrentSensorCatalogue.findByUser}
     *
     * @param idUser identified user
     * @return A List of CurrentSensorCatalogues
     */
    public List<CurrentSensorCatalogue> findAll(final int idUser) {
        final TypedQuery<CurrentSensorCatalogue> query = em.
                createNamedQuery("CurrentSensorCatalogue.findByUser", CurrentSensorCatalogue.class);
        // Logs the query object at INFO on every call, before any parameter is bound.
        LOG.log(Level.INFO, "findAll {0}", query);
        // The parameter name id_user must match the named query exactly.
        query.setParameter("id_user", idUser);
        return query.getResultList();
    }

    /**
     * Search for CurrentSensorCatalogues that matches name sub string.
     * {@link CurrentSensorCatalogue.findByFilter}
     *
     * @param filter constraint
     * @return A List of CurrentSensorCatalogues
     */
    public List<CurrentSensorCatalogue> findAll(final String filter) {
        final TypedQuery<CurrentSensorCatalogue> query = em.
                createNamedQuery("CurrentSensorCatalogue.findByFilter", CurrentSensorCatalogue.class);
        LOG.log(Level.INFO, "findAll {0}", query);
        // The filter is bound unchanged. No wildcard is appended, unlike ConfigTableFacade, so
        // callers must supply any pattern characters themselves.
        query.setParameter("filter", filter);
        return query.getResultList();
    }

}
