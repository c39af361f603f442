package cyvalio.sensnet.api.session;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaQuery;

/**
 * Generic operations of the entity facades. Subclasses supply the container-managed entity
 * manager; the writes join the caller's transaction, and flush makes them reach the database
 * inside the call.
 *
 * @param <T> the entity class
 */
public abstract class AbstractFacade<T> {

    private final Class<T> entityClass;

    public AbstractFacade(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    protected abstract EntityManager getEntityManager();

    public void create(T entity) {
        getEntityManager().persist(entity);
    }

    public void edit(T entity) {
        getEntityManager().merge(entity);
    }

    /**
     * The entity may be detached: it is merged first, and the managed copy is removed.
     */
    public void remove(T entity) {
        getEntityManager().remove(getEntityManager().merge(entity));
    }

    /**
     * @param id the primary key
     * @return the entity, or null if none has this key
     */
    public T find(Object id) {
        return getEntityManager().find(entityClass, id);
    }

    public List<T> findAll() {
        CriteriaQuery<T> cq = getEntityManager().getCriteriaBuilder().createQuery(entityClass);
        cq.select(cq.from(entityClass));
        return getEntityManager().createQuery(cq).getResultList();
    }

    /**
     * Writes the pending changes now, so constraint violations surface in the caller and
     * generated ids are set.
     */
    public void flush() {
        getEntityManager().flush();
    }

}
