/*
 * Creates, edits, deletes and reads CurrentNetworkTopology rows through JPA, and keeps two links
 * to CurrentUnitCatalogue (the master unit and the topology's own catalogue entry) matched on both
 * sides. Each method opens its own EntityManager from the shared factory and closes it in finally,
 * so no entity stays managed between calls. The write methods run inside a transaction: they swap
 * linked catalogues for references, persist or merge the topology, then update each catalogue's
 * topology collection and merge it. After a failure, create and edit look the id up with
 * findCurrentNetworkTopology to pick the exception they throw.
 */
package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.CurrentNetworkTopology;
import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogue;
import cyvalio.sensnet.api.session.exceptions.NonexistentEntityException;
import cyvalio.sensnet.api.session.exceptions.PreexistingEntityException;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

public class CurrentNetworkTopologyJpaController implements Serializable {

    public CurrentNetworkTopologyJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    /**
     * Set once by the constructor; every call to getEntityManager builds a new EntityManager from
     * it.
     */
    private EntityManagerFactory emf = null;

    /**
     * Each call returns a new EntityManager, and the caller must close it.
     */
    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    public void create(CurrentNetworkTopology currentNetworkTopology) throws PreexistingEntityException, Exception {
        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            // The incoming catalogue may come from another EntityManager, so it is swapped for a
            // reference by id in this one before the topology is persisted.
            CurrentUnitCatalogue idUnitMaster = currentNetworkTopology.getIdUnitMaster();
            if (idUnitMaster != null) {
                idUnitMaster = em.getReference(idUnitMaster.getClass(), idUnitMaster.getIdUnit());
                currentNetworkTopology.setIdUnitMaster(idUnitMaster);
            }
            CurrentUnitCatalogue currentUnitCatalogue = currentNetworkTopology.getCurrentUnitCatalogue();
            if (currentUnitCatalogue != null) {
                currentUnitCatalogue = em.getReference(currentUnitCatalogue.getClass(), currentUnitCatalogue.getIdUnit());
                currentNetworkTopology.setCurrentUnitCatalogue(currentUnitCatalogue);
            }
            // Persisting first means the collections updated below hold the managed topology.
            em.persist(currentNetworkTopology);
            // The new topology is added to each linked catalogue's collection and merged, so that
            // side of the link matches in memory.
            if (idUnitMaster != null) {
                idUnitMaster.getCurrentNetworkTopologyCollection().add(currentNetworkTopology);
                idUnitMaster = em.merge(idUnitMaster);
            }
            if (currentUnitCatalogue != null) {
                currentUnitCatalogue.getCurrentNetworkTopologyCollection().add(currentNetworkTopology);
                currentUnitCatalogue = em.merge(currentUnitCatalogue);
            }
            em.getTransaction().commit();
        } catch (Exception ex) {
            // A failure of any kind triggers a fresh lookup by id; if a row with that id exists,
            // it is reported as PreexistingEntityException, and otherwise the original exception
            // is rethrown.
            if (findCurrentNetworkTopology(currentNetworkTopology.getIdUnit()) != null) {
                throw new PreexistingEntityException("CurrentNetworkTopology " + currentNetworkTopology + " already exists.", ex);
            }
            throw ex;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public void edit(CurrentNetworkTopology currentNetworkTopology) throws NonexistentEntityException, Exception {
        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            // Loads the stored state so the old links can be compared with the new ones; if no row
            // has this id, the result is null and the next line throws into the catch below.
            CurrentNetworkTopology persistentCurrentNetworkTopology = em.find(CurrentNetworkTopology.class, currentNetworkTopology.getIdUnit());
            CurrentUnitCatalogue idUnitMasterOld = persistentCurrentNetworkTopology.getIdUnitMaster();
            CurrentUnitCatalogue idUnitMasterNew = currentNetworkTopology.getIdUnitMaster();
            CurrentUnitCatalogue currentUnitCatalogueOld = persistentCurrentNetworkTopology.getCurrentUnitCatalogue();
            CurrentUnitCatalogue currentUnitCatalogueNew = currentNetworkTopology.getCurrentUnitCatalogue();
            if (idUnitMasterNew != null) {
                idUnitMasterNew = em.getReference(idUnitMasterNew.getClass(), idUnitMasterNew.getIdUnit());
                currentNetworkTopology.setIdUnitMaster(idUnitMasterNew);
            }
            if (currentUnitCatalogueNew != null) {
                currentUnitCatalogueNew = em.getReference(currentUnitCatalogueNew.getClass(), currentUnitCatalogueNew.getIdUnit());
                currentNetworkTopology.setCurrentUnitCatalogue(currentUnitCatalogueNew);
            }
            // merge returns the managed copy, and the reassignment makes the collection updates
            // below use it rather than the caller's object.
            currentNetworkTopology = em.merge(currentNetworkTopology);
            // With old master A and new master B, the topology is removed from A's collection and
            // added to B's; if both are equal, neither branch runs; if the new one is null, only
            // the removal runs.
            if (idUnitMasterOld != null && !idUnitMasterOld.equals(idUnitMasterNew)) {
                idUnitMasterOld.getCurrentNetworkTopologyCollection().remove(currentNetworkTopology);
                idUnitMasterOld = em.merge(idUnitMasterOld);
            }
            if (idUnitMasterNew != null && !idUnitMasterNew.equals(idUnitMasterOld)) {
                idUnitMasterNew.getCurrentNetworkTopologyCollection().add(currentNetworkTopology);
                idUnitMasterNew = em.merge(idUnitMasterNew);
            }
            if (currentUnitCatalogueOld != null && !currentUnitCatalogueOld.equals(currentUnitCatalogueNew)) {
                currentUnitCatalogueOld.getCurrentNetworkTopologyCollection().remove(currentNetworkTopology);
                currentUnitCatalogueOld = em.merge(currentUnitCatalogueOld);
            }
            if (currentUnitCatalogueNew != null && !currentUnitCatalogueNew.equals(currentUnitCatalogueOld)) {
                currentUnitCatalogueNew.getCurrentNetworkTopologyCollection().add(currentNetworkTopology);
                currentUnitCatalogueNew = em.merge(currentUnitCatalogueNew);
            }
            em.getTransaction().commit();
        } catch (Exception ex) {
            // The existence check runs only when the exception has no message, and then a missing
            // row becomes NonexistentEntityException with no cause attached.
            String msg = ex.getLocalizedMessage();
            if (msg == null || msg.length() == 0) {
                Short id = currentNetworkTopology.getIdUnit();
                if (findCurrentNetworkTopology(id) == null) {
                    throw new NonexistentEntityException("The currentNetworkTopology with id " + id + " no longer exists.");
                }
            }
            throw ex;
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    public void destroy(Short id) throws NonexistentEntityException {
        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            CurrentNetworkTopology currentNetworkTopology;
            try {
                // getReference may return an unloaded proxy, and calling getIdUnit forces the
                // load, so a missing id surfaces here as EntityNotFoundException and is converted.
                currentNetworkTopology = em.getReference(CurrentNetworkTopology.class, id);
                currentNetworkTopology.getIdUnit();
            } catch (EntityNotFoundException enfe) {
                throw new NonexistentEntityException("The currentNetworkTopology with id " + id + " no longer exists.", enfe);
            }
            // The topology is taken out of both catalogues' collections before removal, so no
            // managed collection keeps pointing at a deleted entity.
            CurrentUnitCatalogue idUnitMaster = currentNetworkTopology.getIdUnitMaster();
            if (idUnitMaster != null) {
                idUnitMaster.getCurrentNetworkTopologyCollection().remove(currentNetworkTopology);
                idUnitMaster = em.merge(idUnitMaster);
            }
            CurrentUnitCatalogue currentUnitCatalogue = currentNetworkTopology.getCurrentUnitCatalogue();
            if (currentUnitCatalogue != null) {
                currentUnitCatalogue.getCurrentNetworkTopologyCollection().remove(currentNetworkTopology);
                currentUnitCatalogue = em.merge(currentUnitCatalogue);
            }
            em.remove(currentNetworkTopology);
            em.getTransaction().commit();
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Returns every row with no paging; the -1 values are ignored because all is true.
     */
    public List<CurrentNetworkTopology> findCurrentNetworkTopologyEntities() {
        return findCurrentNetworkTopologyEntities(true, -1, -1);
    }

    /**
     * The arguments are maxResults then firstResult; for example (10, 20) skips 20 rows and
     * returns at most 10, and since the query sets no ordering, which rows those are depends on
     * the database.
     */
    public List<CurrentNetworkTopology> findCurrentNetworkTopologyEntities(int maxResults, int firstResult) {
        return findCurrentNetworkTopologyEntities(false, maxResults, firstResult);
    }

    /**
     * Builds an untyped criteria query selecting every CurrentNetworkTopology, and applies the
     * limits only when all is false.
     */
    private List<CurrentNetworkTopology> findCurrentNetworkTopologyEntities(boolean all, int maxResults, int firstResult) {
        EntityManager em = getEntityManager();
        try {
            CriteriaQuery cq = em.getCriteriaBuilder().createQuery();
            cq.select(cq.from(CurrentNetworkTopology.class));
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
     * Returns null when no row has this id; create and edit rely on that null in their error
     * handling.
     */
    public CurrentNetworkTopology findCurrentNetworkTopology(Short id) {
        EntityManager em = getEntityManager();
        try {
            return em.find(CurrentNetworkTopology.class, id);
        } finally {
            em.close();
        }
    }

    public int getCurrentNetworkTopologyCount() {
        EntityManager em = getEntityManager();
        try {
            CriteriaQuery cq = em.getCriteriaBuilder().createQuery();
            Root<CurrentNetworkTopology> rt = cq.from(CurrentNetworkTopology.class);
            cq.select(em.getCriteriaBuilder().count(rt));
            Query q = em.createQuery(cq);
            // The criteria count comes back as a Long and is narrowed to int with intValue.
            return ((Long) q.getSingleResult()).intValue();
        } finally {
            em.close();
        }
    }
    
}
