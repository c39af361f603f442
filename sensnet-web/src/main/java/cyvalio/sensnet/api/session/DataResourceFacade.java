/*
 * Stateless EJB for DataResource lookups that adds two named queries to the inherited operations.
 * One matches a name filter and the other selects the resources tied to a user id.
 */
package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.DataResource;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * @see DataResource
 */
@Stateless
public class DataResourceFacade extends AbstractFacade<DataResource> {

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * Constructor of DataResourceFacade
     *
     */
    public DataResourceFacade() {
        super(DataResource.class);
    }

    /**
     * @param filter name of the DataResource
     * @return a list of some DataResources
     */
    public List<DataResource> findAll(final String filter) {
        final TypedQuery<DataResource> query
                = em.createNamedQuery("DataResource.findByFilter", DataResource.class);
        // The filter is bound unchanged, and unlike ConfigTableFacade no '%' is appended, so any
        // wildcard must come from the caller or the query.
        query.setParameter("filter", filter);
        return query.getResultList();
    }

    /**
     * @param id_user
     * @return A List of DataResources
     */
    public List<DataResource> findAll(final int id_user) {
        final TypedQuery<DataResource> query
                = em.createNamedQuery("DataResource.findByUser", DataResource.class);
        // Binds the user id to the query's id_user parameter and returns every matching row, or an
        // empty list.
        query.setParameter("id_user", id_user);
        return query.getResultList();
    }

}
