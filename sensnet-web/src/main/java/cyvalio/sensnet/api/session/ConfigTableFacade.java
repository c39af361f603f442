package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.ConfigTable;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Stateless EJB. The container injects an entity manager for persistence unit sensnetPU.
 */
@Stateless
public class ConfigTableFacade extends AbstractFacade<ConfigTable> {

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public ConfigTableFacade() {
        super(ConfigTable.class);
    }

    /**
     * Searchs for configs using a crit string.
     *
     * @param filter constraint
     * @return list of configs from the database
     */
    public List<ConfigTable> findAll(final String filter) {
        final TypedQuery<ConfigTable> query = em.createNamedQuery("ConfigTable.findByFilter", ConfigTable.class);
        // A percent sign is appended, for example "abc" becomes "abc%". A null filter becomes the
        // text "null%".
        query.setParameter("filter", filter + '%');
        return query.getResultList();
    }

    /**
     * Searchs for anonymously visible configs using a crit string.
     *
     * @param filter constraint
     * @return list of configs from the database
     */
    public List<ConfigTable> findAllAnonymous(final String filter) {
        // Appends the same percent sign as findAll, but runs the query for anonymously visible
        // configs.
        final TypedQuery<ConfigTable> query = em.createNamedQuery("ConfigTable.findByFilterAnonymous", ConfigTable.class);
        query.setParameter("filter", filter + '%');
        return query.getResultList();
    }

}
