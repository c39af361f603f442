package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogue;

import java.math.BigInteger;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * @see CurrentUnitCatalogue
 */
@Stateless
public class CurrentUnitCatalogueFacade extends AbstractFacade<CurrentUnitCatalogue> {

    private static final Logger LOG = Logger.getLogger(CurrentUnitCatalogueFacade.class.getName());

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * Constructor of CurrentUnitCatalogueFacade.
     *
     */
    public CurrentUnitCatalogueFacade() {
        super(CurrentUnitCatalogue.class);
    }

    /**
     * @param id_user
     * @return A List of CurrentUnitCatalogues
     */
    public List<CurrentUnitCatalogue> findAll(final int id_user) {
        final TypedQuery<CurrentUnitCatalogue> query = em.
                createNamedQuery("CurrentUnitCatalogue.findByUser", CurrentUnitCatalogue.class);
        // Logs the query object at INFO before its parameters are bound.
        LOG.log(Level.INFO, "findAll {0}", query);
        query.setParameter("id_user", id_user);
        return query.getResultList();
    }

    /**
     * Search for CurrentUnitCatalogues of given userID that matches name sub string.
     *
     * @param filter part of unit name
     * @param id_user
     * @return A List of CurrentUnitCatalogues
     */
    public List<CurrentUnitCatalogue> findAll(final String filter, final int id_user) {
        final TypedQuery<CurrentUnitCatalogue> query = em.createNamedQuery("CurrentUnitCatalogue.findByUserFilter",
                CurrentUnitCatalogue.class);
        LOG.log(Level.INFO, "findAll {0}", query);
        // The filter is bound unchanged, with no wildcard appended.
        query.setParameter("filter", filter);
        query.setParameter("id_user", id_user);
        return query.getResultList();
    }

    /**
     * Search for the CurrentUnitCatalogue of given unit ID and userID.
     *
     * @param unit_id
     * @param id_user
     * @return A single CurrentUnitCatalogue
     */
    public CurrentUnitCatalogue find(final short unit_id, final int id_user) {
        // getSingleResult throws NoResultException when no row matches and
        // NonUniqueResultException when several do. This method never returns null.
        final TypedQuery<CurrentUnitCatalogue> query = em.createNamedQuery("CurrentUnitCatalogue.findByUserIdUnit",
                CurrentUnitCatalogue.class);
        LOG.log(Level.INFO, "findAll {0}", query);
        // The parameter names mix idUnit and id_user, and both must match the named query exactly.
        query.setParameter("idUnit", unit_id);
        query.setParameter("id_user", id_user);
        return query.getSingleResult();
    }

    /**
     * @param filter part of unit name
     * @return A List of CurrentUnitCatalogues
     */
    public List<CurrentUnitCatalogue> findAll(final String filter) {
        final TypedQuery<CurrentUnitCatalogue> query = em.createNamedQuery("CurrentUnitCatalogue.findByFilter",
                CurrentUnitCatalogue.class);
        // The filter is bound unchanged. This query is not restricted to a user.
        query.setParameter("filter", filter);
        return query.getResultList();
    }

    /**
     * @param serialNum
     * @return A single CurrentUnitCatalogue
     */
    public CurrentUnitCatalogue findBySerialNum(final BigInteger serialNum) {
        final TypedQuery<CurrentUnitCatalogue> query = em.createNamedQuery("CurrentUnitCatalogue.findBySerialNum",
                CurrentUnitCatalogue.class);
        query.setParameter("serialNum", serialNum);
        // As with find, a missing or duplicated serial number throws instead of returning null.
        return query.getSingleResult();
    }

}
