/*
 * A JPA data-access controller for CurrentUnitStatus rows, each linked one-to-one with a
 * CurrentUnitCatalogue and owning a collection of CurrentUnitStatusParam rows. Every public method
 * opens its own EntityManager from the shared factory and closes it before returning, so no entity
 * stays managed between calls. The write methods work inside a transaction that the finally block
 * rolls back if it was not committed. create, edit and destroy keep both sides of each
 * relationship in step and throw IllegalOrphanException before writing when a catalogue already
 * has a status or a param would lose its status. findCurrentUnitStatus also serves create and edit
 * to classify failures afterwards.
 */
package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogue;
import cyvalio.sensnet.api.entity.db.CurrentUnitStatus;
import cyvalio.sensnet.api.entity.db.CurrentUnitStatusParam;
import cyvalio.sensnet.api.session.exceptions.IllegalOrphanException;
import cyvalio.sensnet.api.session.exceptions.NonexistentEntityException;
import cyvalio.sensnet.api.session.exceptions.PreexistingEntityException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

/**
 * Serializable, but it holds only the factory; all persistence state lives in the short-lived
 * EntityManagers each method creates.
 */
public class CurrentUnitStatusJpaController implements Serializable {

    /**
     * Every method depends on this factory; a null factory fails at the first getEntityManager
     * call.
     */
    public CurrentUnitStatusJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    /**
     * The null initializer runs before the constructor body despite being declared after it, so
     * the factory passed in is the value kept.
     */
    private EntityManagerFactory emf = null;

    /**
     * Returns a fresh EntityManager on every call, and the caller owns it and must close it, as
     * each method here does in finally.
     */
    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    /**
     * Persists a new status, attaching its catalogue and params as references and then updating
     * their back-pointers, all in one transaction.
     */
    public void create(CurrentUnitStatus currentUnitStatus) throws IllegalOrphanException, PreexistingEntityException, Exception {
        // A null collection is replaced with an empty one so the attach and relink loops below can
        // iterate without a null check.
        if (currentUnitStatus.getCurrentUnitStatusParamCollection() == null) {
            currentUnitStatus.setCurrentUnitStatusParamCollection(new ArrayList<CurrentUnitStatusParam>());
        }
        List<String> illegalOrphanMessages = null;
        // The one-to-one rule is checked before any transaction opens: a catalogue that already
        // points at a status cannot take a second one.
        CurrentUnitCatalogue currentUnitCatalogueOrphanCheck = currentUnitStatus.getCurrentUnitCatalogue();
        if (currentUnitCatalogueOrphanCheck != null) {
            CurrentUnitStatus oldCurrentUnitStatusOfCurrentUnitCatalogue = currentUnitCatalogueOrphanCheck.getCurrentUnitStatus();
            if (oldCurrentUnitStatusOfCurrentUnitCatalogue != null) {
                if (illegalOrphanMessages == null) {
                    illegalOrphanMessages = new ArrayList<String>();
                }
                illegalOrphanMessages.add("The CurrentUnitCatalogue " + currentUnitCatalogueOrphanCheck + " already has an item of type CurrentUnitStatus whose currentUnitCatalogue column cannot be null. Please make another selection for the currentUnitCatalogue field.");
            }
        }
        if (illegalOrphanMessages != null) {
            throw new IllegalOrphanException(illegalOrphanMessages);
        }
        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            CurrentUnitCatalogue currentUnitCatalogue = currentUnitStatus.getCurrentUnitCatalogue();
            if (currentUnitCatalogue != null) {
                // getReference swaps the caller's detached catalogue for a managed proxy keyed by
                // its id, so persist links to the existing row without copying its fields.
                currentUnitCatalogue = em.getReference(currentUnitCatalogue.getClass(), currentUnitCatalogue.getIdUnit());
                currentUnitStatus.setCurrentUnitCatalogue(currentUnitCatalogue);
            }
            Collection<CurrentUnitStatusParam> attachedCurrentUnitStatusParamCollection = new ArrayList<CurrentUnitStatusParam>();
            for (CurrentUnitStatusParam currentUnitStatusParamCollectionCurrentUnitStatusParamToAttach : currentUnitStatus.getCurrentUnitStatusParamCollection()) {
                // Each param is likewise swapped for a managed reference keyed by its composite
                // primary key.
                currentUnitStatusParamCollectionCurrentUnitStatusParamToAttach = em.getReference(currentUnitStatusParamCollectionCurrentUnitStatusParamToAttach.getClass(), currentUnitStatusParamCollectionCurrentUnitStatusParamToAttach.getCurrentUnitStatusParamPK());
                attachedCurrentUnitStatusParamCollection.add(currentUnitStatusParamCollectionCurrentUnitStatusParamToAttach);
            }
            currentUnitStatus.setCurrentUnitStatusParamCollection(attachedCurrentUnitStatusParamCollection);
            em.persist(currentUnitStatus);
            if (currentUnitCatalogue != null) {
                // The catalogue side is set to point at the new status and merged, so both ends of
                // the one-to-one agree at commit.
                currentUnitCatalogue.setCurrentUnitStatus(currentUnitStatus);
                currentUnitCatalogue = em.merge(currentUnitCatalogue);
            }
            // Each param is moved to the new status: its previous owner is remembered, the param
            // is repointed and merged, then the previous owner drops it from its collection and is
            // merged too.
            for (CurrentUnitStatusParam currentUnitStatusParamCollectionCurrentUnitStatusParam : currentUnitStatus.getCurrentUnitStatusParamCollection()) {
                CurrentUnitStatus oldCurrentUnitStatusOfCurrentUnitStatusParamCollectionCurrentUnitStatusParam = currentUnitStatusParamCollectionCurrentUnitStatusParam.getCurrentUnitStatus();
                currentUnitStatusParamCollectionCurrentUnitStatusParam.setCurrentUnitStatus(currentUnitStatus);
                currentUnitStatusParamCollectionCurrentUnitStatusParam = em.merge(currentUnitStatusParamCollectionCurrentUnitStatusParam);
                if (oldCurrentUnitStatusOfCurrentUnitStatusParamCollectionCurrentUnitStatusParam != null) {
                    oldCurrentUnitStatusOfCurrentUnitStatusParamCollectionCurrentUnitStatusParam.getCurrentUnitStatusParamCollection().remove(currentUnitStatusParamCollectionCurrentUnitStatusParam);
                    oldCurrentUnitStatusOfCurrentUnitStatusParamCollectionCurrentUnitStatusParam = em.merge(oldCurrentUnitStatusOfCurrentUnitStatusParamCollectionCurrentUnitStatusParam);
                }
            }
            em.getTransaction().commit();
        } catch (Exception ex) {
            // Any failure triggers a lookup by id through a separate EntityManager, which sees
            // only committed rows; a hit becomes PreexistingEntityException, otherwise the
            // original exception is rethrown.
            if (findCurrentUnitStatus(currentUnitStatus.getIdUnit()) != null) {
                throw new PreexistingEntityException("CurrentUnitStatus " + currentUnitStatus + " already exists.", ex);
            }
            throw ex;
        } finally {
            if (em != null) {
                // A failure leaves the transaction open; it is rolled back so its connection is
                // released.
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
        }
    }

    /**
     * Updates a status by comparing the caller's copy with the stored row, validating orphan
     * rules, then merging and relinking only what changed.
     */
    public void edit(CurrentUnitStatus currentUnitStatus) throws IllegalOrphanException, NonexistentEntityException, Exception {
        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            // If no row has this id, find yields null and the next line throws; the catch block
            // reports NonexistentEntityException only when that exception's message is empty and
            // the row is still absent.
            CurrentUnitStatus persistentCurrentUnitStatus = em.find(CurrentUnitStatus.class, currentUnitStatus.getIdUnit());
            CurrentUnitCatalogue currentUnitCatalogueOld = persistentCurrentUnitStatus.getCurrentUnitCatalogue();
            CurrentUnitCatalogue currentUnitCatalogueNew = currentUnitStatus.getCurrentUnitCatalogue();
            Collection<CurrentUnitStatusParam> currentUnitStatusParamCollectionOld = persistentCurrentUnitStatus.getCurrentUnitStatusParamCollection();
            Collection<CurrentUnitStatusParam> currentUnitStatusParamCollectionNew = currentUnitStatus.getCurrentUnitStatusParamCollection();
            List<String> illegalOrphanMessages = null;
            // The catalogue rule applies only when the catalogue changes; for example, moving from
            // catalogue A to catalogue B fails if B already points at a status.
            if (currentUnitCatalogueNew != null && !currentUnitCatalogueNew.equals(currentUnitCatalogueOld)) {
                CurrentUnitStatus oldCurrentUnitStatusOfCurrentUnitCatalogue = currentUnitCatalogueNew.getCurrentUnitStatus();
                if (oldCurrentUnitStatusOfCurrentUnitCatalogue != null) {
                    if (illegalOrphanMessages == null) {
                        illegalOrphanMessages = new ArrayList<String>();
                    }
                    illegalOrphanMessages.add("The CurrentUnitCatalogue " + currentUnitCatalogueNew + " already has an item of type CurrentUnitStatus whose currentUnitCatalogue column cannot be null. Please make another selection for the currentUnitCatalogue field.");
                }
            }
            // Every stored param must remain in the new collection, tested with contains and so
            // with equals; with old {p1, p2} and new {p1}, p2 adds a message.
            for (CurrentUnitStatusParam currentUnitStatusParamCollectionOldCurrentUnitStatusParam : currentUnitStatusParamCollectionOld) {
                if (!currentUnitStatusParamCollectionNew.contains(currentUnitStatusParamCollectionOldCurrentUnitStatusParam)) {
                    if (illegalOrphanMessages == null) {
                        illegalOrphanMessages = new ArrayList<String>();
                    }
                    illegalOrphanMessages.add("You must retain CurrentUnitStatusParam " + currentUnitStatusParamCollectionOldCurrentUnitStatusParam + " since its currentUnitStatus field is not nullable.");
                }
            }
            if (illegalOrphanMessages != null) {
                throw new IllegalOrphanException(illegalOrphanMessages);
            }
            // The new catalogue and params are attached as managed references, as in create,
            // before the status itself is merged.
            if (currentUnitCatalogueNew != null) {
                currentUnitCatalogueNew = em.getReference(currentUnitCatalogueNew.getClass(), currentUnitCatalogueNew.getIdUnit());
                currentUnitStatus.setCurrentUnitCatalogue(currentUnitCatalogueNew);
            }
            Collection<CurrentUnitStatusParam> attachedCurrentUnitStatusParamCollectionNew = new ArrayList<CurrentUnitStatusParam>();
            for (CurrentUnitStatusParam currentUnitStatusParamCollectionNewCurrentUnitStatusParamToAttach : currentUnitStatusParamCollectionNew) {
                currentUnitStatusParamCollectionNewCurrentUnitStatusParamToAttach = em.getReference(currentUnitStatusParamCollectionNewCurrentUnitStatusParamToAttach.getClass(), currentUnitStatusParamCollectionNewCurrentUnitStatusParamToAttach.getCurrentUnitStatusParamPK());
                attachedCurrentUnitStatusParamCollectionNew.add(currentUnitStatusParamCollectionNewCurrentUnitStatusParamToAttach);
            }
            currentUnitStatusParamCollectionNew = attachedCurrentUnitStatusParamCollectionNew;
            currentUnitStatus.setCurrentUnitStatusParamCollection(currentUnitStatusParamCollectionNew);
            // merge returns the managed copy, and the relinking below uses it rather than the
            // caller's detached object.
            currentUnitStatus = em.merge(currentUnitStatus);
            // A catalogue that is no longer used has its pointer to this status cleared.
            if (currentUnitCatalogueOld != null && !currentUnitCatalogueOld.equals(currentUnitCatalogueNew)) {
                currentUnitCatalogueOld.setCurrentUnitStatus(null);
                currentUnitCatalogueOld = em.merge(currentUnitCatalogueOld);
            }
            // A newly chosen catalogue is pointed at the merged status.
            if (currentUnitCatalogueNew != null && !currentUnitCatalogueNew.equals(currentUnitCatalogueOld)) {
                currentUnitCatalogueNew.setCurrentUnitStatus(currentUnitStatus);
                currentUnitCatalogueNew = em.merge(currentUnitCatalogueNew);
            }
            // Only params new to the collection are relinked, and a previous owner is updated only
            // when it is a different status.
            for (CurrentUnitStatusParam currentUnitStatusParamCollectionNewCurrentUnitStatusParam : currentUnitStatusParamCollectionNew) {
                if (!currentUnitStatusParamCollectionOld.contains(currentUnitStatusParamCollectionNewCurrentUnitStatusParam)) {
                    CurrentUnitStatus oldCurrentUnitStatusOfCurrentUnitStatusParamCollectionNewCurrentUnitStatusParam = currentUnitStatusParamCollectionNewCurrentUnitStatusParam.getCurrentUnitStatus();
                    currentUnitStatusParamCollectionNewCurrentUnitStatusParam.setCurrentUnitStatus(currentUnitStatus);
                    currentUnitStatusParamCollectionNewCurrentUnitStatusParam = em.merge(currentUnitStatusParamCollectionNewCurrentUnitStatusParam);
                    if (oldCurrentUnitStatusOfCurrentUnitStatusParamCollectionNewCurrentUnitStatusParam != null && !oldCurrentUnitStatusOfCurrentUnitStatusParamCollectionNewCurrentUnitStatusParam.equals(currentUnitStatus)) {
                        oldCurrentUnitStatusOfCurrentUnitStatusParamCollectionNewCurrentUnitStatusParam.getCurrentUnitStatusParamCollection().remove(currentUnitStatusParamCollectionNewCurrentUnitStatusParam);
                        oldCurrentUnitStatusOfCurrentUnitStatusParamCollectionNewCurrentUnitStatusParam = em.merge(oldCurrentUnitStatusOfCurrentUnitStatusParamCollectionNewCurrentUnitStatusParam);
                    }
                }
            }
            em.getTransaction().commit();
        } catch (Exception ex) {
            // An empty message is the only case checked for a vanished row; any other failure is
            // rethrown unchanged.
            String msg = ex.getLocalizedMessage();
            if (msg == null || msg.length() == 0) {
                Short id = currentUnitStatus.getIdUnit();
                if (findCurrentUnitStatus(id) == null) {
                    throw new NonexistentEntityException("The currentUnitStatus with id " + id + " no longer exists.");
                }
            }
            throw ex;
        } finally {
            if (em != null) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
        }
    }

    /**
     * Deletes a status by id, refusing while it still owns params and clearing its catalogue's
     * pointer first.
     */
    public void destroy(Short id) throws IllegalOrphanException, NonexistentEntityException {
        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            CurrentUnitStatus currentUnitStatus;
            try {
                // getReference may throw EntityNotFoundException here or on first access, so the
                // getter call sits inside this try and either case becomes
                // NonexistentEntityException.
                currentUnitStatus = em.getReference(CurrentUnitStatus.class, id);
                currentUnitStatus.getIdUnit();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The currentUnitStatus with id " + id + " no longer exists.", enfe);
            }
            List<String> illegalOrphanMessages = null;
            Collection<CurrentUnitStatusParam> currentUnitStatusParamCollectionOrphanCheck = currentUnitStatus.getCurrentUnitStatusParamCollection();
            // Any param at all blocks deletion, so callers must remove or reassign every param
            // before calling this.
            for (CurrentUnitStatusParam currentUnitStatusParamCollectionOrphanCheckCurrentUnitStatusParam : currentUnitStatusParamCollectionOrphanCheck) {
                if (illegalOrphanMessages == null) {
                    illegalOrphanMessages = new ArrayList<String>();
                }
                illegalOrphanMessages.add("This CurrentUnitStatus (" + currentUnitStatus + ") cannot be destroyed since the CurrentUnitStatusParam " + currentUnitStatusParamCollectionOrphanCheckCurrentUnitStatusParam + " in its currentUnitStatusParamCollection field has a non-nullable currentUnitStatus field.");
            }
            if (illegalOrphanMessages != null) {
                throw new IllegalOrphanException(illegalOrphanMessages);
            }
            // The catalogue's pointer is cleared and merged before remove so it is not left
            // referring to a deleted row.
            CurrentUnitCatalogue currentUnitCatalogue = currentUnitStatus.getCurrentUnitCatalogue();
            if (currentUnitCatalogue != null) {
                currentUnitCatalogue.setCurrentUnitStatus(null);
                currentUnitCatalogue = em.merge(currentUnitCatalogue);
            }
            em.remove(currentUnitStatus);
            em.getTransaction().commit();
        } finally {
            if (em != null) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                em.close();
            }
        }
    }

    /**
     * Returns every row, with no paging.
     */
    public List<CurrentUnitStatus> findCurrentUnitStatusEntities() {
        return findCurrentUnitStatusEntities(true, -1, -1);
    }

    /**
     * Arguments are maxResults then firstResult; for example, (10, 20) skips 20 rows and returns
     * up to 10. With no ordering in the query, which rows form a page is up to the database.
     */
    public List<CurrentUnitStatus> findCurrentUnitStatusEntities(int maxResults, int firstResult) {
        return findCurrentUnitStatusEntities(false, maxResults, firstResult);
    }

    /**
     * When all is true the paging arguments are ignored, which is why the -1 values passed above
     * are harmless.
     */
    private List<CurrentUnitStatus> findCurrentUnitStatusEntities(boolean all, int maxResults, int firstResult) {
        EntityManager em = getEntityManager();
        try {
            // An untyped criteria query selecting the whole CurrentUnitStatus entity, so results
            // are entities rather than projected columns.
            CriteriaQuery cq = em.getCriteriaBuilder().createQuery();
            cq.select(cq.from(CurrentUnitStatus.class));
            Query q = em.createQuery(cq);
            if (!all) {
                q.setMaxResults(maxResults);
                q.setFirstResult(firstResult);
            }
            return q.getResultList();
        } finally {
            em.close();
        }
    }

    /**
     * Returns null when no row has this id; create and edit rely on that null to choose which
     * exception to throw.
     */
    public CurrentUnitStatus findCurrentUnitStatus(Short id) {
        EntityManager em = getEntityManager();
        try {
            return em.find(CurrentUnitStatus.class, id);
        } finally {
            em.close();
        }
    }

    /**
     * Counts rows with a criteria count query in a short-lived EntityManager.
     */
    public int getCurrentUnitStatusCount() {
        EntityManager em = getEntityManager();
        try {
            CriteriaQuery cq = em.getCriteriaBuilder().createQuery();
            Root<CurrentUnitStatus> rt = cq.from(CurrentUnitStatus.class);
            cq.select(em.getCriteriaBuilder().count(rt));
            Query q = em.createQuery(cq);
            // The count arrives as Long and intValue narrows it, so totals above Integer.MAX_VALUE
            // would wrap.
            return ((Long) q.getSingleResult()).intValue();
        } finally {
            em.close();
        }
    }
}
