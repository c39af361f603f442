package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogue;
import cyvalio.sensnet.api.entity.db.Firmware;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * JPA controller for Firmware. Every public method opens its own EntityManager and closes it
 * before returning, so the entities it returns are detached.
 */
public class FirmwareJpaController implements Serializable {

    public FirmwareJpaController(EntityManagerFactory emf) {
        this.emf = emf;
    }
    private EntityManagerFactory emf = null;

    /**
     * Returns a new EntityManager on each call. The caller owns it and must close it.
     */
    public EntityManager getEntityManager() {
        return emf.createEntityManager();
    }

    /**
     * Inserts a new firmware. The database generates the id, so no row can already hold it, and
     * after the commit the id is set on the passed object.
     */
    public void create(Firmware firmware) {
        if (firmware.getCurrentUnitCatalogueCollection() == null) {
            firmware.setCurrentUnitCatalogueCollection(new ArrayList<CurrentUnitCatalogue>());
        }
        EntityManager em = null;
        try {
            em = getEntityManager();
            em.getTransaction().begin();
            // Units listed in the collection are swapped for managed references looked up by id.
            Collection<CurrentUnitCatalogue> attachedCurrentUnitCatalogueCollection = new ArrayList<CurrentUnitCatalogue>();
            for (CurrentUnitCatalogue currentUnitCatalogueCollectionCurrentUnitCatalogueToAttach : firmware.getCurrentUnitCatalogueCollection()) {
                currentUnitCatalogueCollectionCurrentUnitCatalogueToAttach = em.getReference(currentUnitCatalogueCollectionCurrentUnitCatalogueToAttach.getClass(), currentUnitCatalogueCollectionCurrentUnitCatalogueToAttach.getIdUnit());
                attachedCurrentUnitCatalogueCollection.add(currentUnitCatalogueCollectionCurrentUnitCatalogueToAttach);
            }
            firmware.setCurrentUnitCatalogueCollection(attachedCurrentUnitCatalogueCollection);
            em.persist(firmware);
            // Each listed unit now runs this firmware and leaves the collection of its previous one.
            for (CurrentUnitCatalogue currentUnitCatalogueCollectionCurrentUnitCatalogue : firmware.getCurrentUnitCatalogueCollection()) {
                Firmware oldFwVerOfCurrentUnitCatalogueCollectionCurrentUnitCatalogue = currentUnitCatalogueCollectionCurrentUnitCatalogue.getFwVer();
                currentUnitCatalogueCollectionCurrentUnitCatalogue.setFwVer(firmware);
                currentUnitCatalogueCollectionCurrentUnitCatalogue = em.merge(currentUnitCatalogueCollectionCurrentUnitCatalogue);
                if (oldFwVerOfCurrentUnitCatalogueCollectionCurrentUnitCatalogue != null) {
                    oldFwVerOfCurrentUnitCatalogueCollectionCurrentUnitCatalogue.getCurrentUnitCatalogueCollection().remove(currentUnitCatalogueCollectionCurrentUnitCatalogue);
                    oldFwVerOfCurrentUnitCatalogueCollectionCurrentUnitCatalogue = em.merge(oldFwVerOfCurrentUnitCatalogueCollectionCurrentUnitCatalogue);
                }
            }
            em.getTransaction().commit();
        } finally {
            if (em != null) {
                em.close();
            }
        }
    }

    /**
     * Returns null when no row has this id.
     */
    public Firmware findFirmware(Integer id) {
        EntityManager em = getEntityManager();
        try {
            return em.find(Firmware.class, id);
        } finally {
            em.close();
        }
    }
}
