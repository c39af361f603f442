/*
 * Stores, updates, deletes and looks up CurrentUnitCatalogue rows through JPA while keeping both
 * sides of each relationship in step. Every public method opens its own EntityManager from the
 * shared factory, does any writing inside one EntityTransaction, and closes the manager in a
 * finally block, so returned entities are detached. create and edit swap related entities for
 * references looked up by key, then update the inverse links on firmware, roles, positions,
 * topologies, measurements, sensor statuses and unit status. edit and destroy first gather every
 * change that would leave a dependent row without its unit, and throw IllegalOrphanException
 * before writing anything.
 */
package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.CurrentNetworkTopology;
import cyvalio.sensnet.api.entity.db.CurrentSensorStatus;
import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogue;
import cyvalio.sensnet.api.entity.db.CurrentUnitStatus;
import cyvalio.sensnet.api.entity.db.Firmware;
import cyvalio.sensnet.api.entity.db.Measurement;
import cyvalio.sensnet.api.entity.db.RoleTable;
import cyvalio.sensnet.api.entity.db.UnitPosition;
import cyvalio.sensnet.api.session.exceptions.IllegalOrphanException;
import cyvalio.sensnet.api.session.exceptions.NonexistentEntityException;
import cyvalio.sensnet.api.session.exceptions.PreexistingEntityException;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

/**
 * Holds nothing but the factory and keeps no EntityManager between calls; every operation below
 * creates its own manager and closes it before returning.
 */
public class CurrentUnitCatalogueJpaController implements Serializable 
{
    /**
     * The factory is stored as given; a null factory is not rejected here and fails only when
     * getEntityManager is first called.
     */
    public CurrentUnitCatalogueJpaController(EntityManagerFactory emf) 
    {
        this.emf = emf;
    }
    
    /**
     * Source of every EntityManager used by this controller; the constructor, the only one
     * declared, always overwrites the null initializer.
     */
    private EntityManagerFactory emf = null;

    /**
     * Returns a new EntityManager on each call; the caller owns it and must close it, as each
     * method below does in its finally block.
     */
    public EntityManager getEntityManager() 
    {
        return emf.createEntityManager();
    }

    /**
     * Inserts a new unit and links all its related entities to it in one transaction. Related
     * entities only need their key fields set, because each is replaced by a reference looked up
     * by key. Any failure is rethrown, except that a failure is reported as
     * PreexistingEntityException when a unit with the same idUnit can be found afterwards.
     */
    public void create(CurrentUnitCatalogue currentUnitCatalogue) throws PreexistingEntityException, Exception 
    {
        // Null collections become empty lists, so the attach loops and back-link loops below can
        // iterate them without null checks, and the unit is persisted with empty rather than null
        // collections.
        if (currentUnitCatalogue.getRoleTableCollection() == null) 
        {
            currentUnitCatalogue.setRoleTableCollection(new ArrayList<RoleTable>());
        }
        if (currentUnitCatalogue.getUnitPositionCollection() == null) 
        {
            currentUnitCatalogue.setUnitPositionCollection(new ArrayList<UnitPosition>());
        }
        if (currentUnitCatalogue.getCurrentNetworkTopologyCollection() == null) 
        {
            currentUnitCatalogue.setCurrentNetworkTopologyCollection(new ArrayList<CurrentNetworkTopology>());
        }
        if (currentUnitCatalogue.getMeasurementCollection() == null) 
        {
            currentUnitCatalogue.setMeasurementCollection(new ArrayList<Measurement>());
        }
        if (currentUnitCatalogue.getCurrentSensorStatusCollection() == null) 
        {
            currentUnitCatalogue.setCurrentSensorStatusCollection(new ArrayList<CurrentSensorStatus>());
        }
        // Declared outside the try so that the finally block can close it even when beginning the
        // transaction fails; it stays null only if getEntityManager itself throws.
        EntityManager em = null;
        try 
        {
            em = getEntityManager();
            em.getTransaction().begin();
            // The firmware is swapped for a reference obtained by its id, so the new unit points
            // at the stored row and not at a detached copy. getReference does not load state, so
            // an id with no row may only surface as EntityNotFoundException when the reference is
            // used later in this transaction, which lands in the catch below.
            Firmware fwVer = currentUnitCatalogue.getFwVer();
            if (fwVer != null) 
            {
                fwVer = em.getReference(fwVer.getClass(), fwVer.getId());
                currentUnitCatalogue.setFwVer(fwVer);
            }
            // The one-to-one topology link and the unit status link are re-attached the same way,
            // each keyed by its idUnit.
            CurrentNetworkTopology currentNetworkTopology = currentUnitCatalogue.getCurrentNetworkTopology();
            if (currentNetworkTopology != null) 
            {
                currentNetworkTopology = em.getReference(currentNetworkTopology.getClass(), currentNetworkTopology.getIdUnit());
                currentUnitCatalogue.setCurrentNetworkTopology(currentNetworkTopology);
            }
            CurrentUnitStatus currentUnitStatus = currentUnitCatalogue.getCurrentUnitStatus();
            if (currentUnitStatus != null) 
            {
                currentUnitStatus = em.getReference(currentUnitStatus.getClass(), currentUnitStatus.getIdUnit());
                currentUnitCatalogue.setCurrentUnitStatus(currentUnitStatus);
            }
            // Each collection is rebuilt from managed references keyed by that type's primary key:
            // name for RoleTable, recordNumber for UnitPosition, idUnit for
            // CurrentNetworkTopology, id for Measurement and the composite currentSensorStatusPK
            // for CurrentSensorStatus. A fresh list is filled rather than replacing elements of
            // the list being iterated.
            Collection<RoleTable> attachedRoleTableCollection = new ArrayList<RoleTable>();
            for (RoleTable roleTableCollectionRoleTableToAttach : currentUnitCatalogue.getRoleTableCollection()) 
            {
                roleTableCollectionRoleTableToAttach = em.getReference(roleTableCollectionRoleTableToAttach.getClass(), roleTableCollectionRoleTableToAttach.getName());
                attachedRoleTableCollection.add(roleTableCollectionRoleTableToAttach);
            }
            currentUnitCatalogue.setRoleTableCollection(attachedRoleTableCollection);
            Collection<UnitPosition> attachedUnitPositionCollection = new ArrayList<UnitPosition>();
            for (UnitPosition unitPositionCollectionUnitPositionToAttach : currentUnitCatalogue.getUnitPositionCollection()) 
            {
                unitPositionCollectionUnitPositionToAttach = em.getReference(unitPositionCollectionUnitPositionToAttach.getClass(), unitPositionCollectionUnitPositionToAttach.getRecordNumber());
                attachedUnitPositionCollection.add(unitPositionCollectionUnitPositionToAttach);
            }
            currentUnitCatalogue.setUnitPositionCollection(attachedUnitPositionCollection);
            Collection<CurrentNetworkTopology> attachedCurrentNetworkTopologyCollection = new ArrayList<CurrentNetworkTopology>();
            for (CurrentNetworkTopology currentNetworkTopologyCollectionCurrentNetworkTopologyToAttach : currentUnitCatalogue.getCurrentNetworkTopologyCollection()) 
            {
                currentNetworkTopologyCollectionCurrentNetworkTopologyToAttach = em.getReference(currentNetworkTopologyCollectionCurrentNetworkTopologyToAttach.getClass(), currentNetworkTopologyCollectionCurrentNetworkTopologyToAttach.getIdUnit());
                attachedCurrentNetworkTopologyCollection.add(currentNetworkTopologyCollectionCurrentNetworkTopologyToAttach);
            }
            currentUnitCatalogue.setCurrentNetworkTopologyCollection(attachedCurrentNetworkTopologyCollection);
            Collection<Measurement> attachedMeasurementCollection = new ArrayList<Measurement>();
            for (Measurement measurementCollectionMeasurementToAttach : currentUnitCatalogue.getMeasurementCollection()) 
            {
                measurementCollectionMeasurementToAttach = em.getReference(measurementCollectionMeasurementToAttach.getClass(), measurementCollectionMeasurementToAttach.getId());
                attachedMeasurementCollection.add(measurementCollectionMeasurementToAttach);
            }
            currentUnitCatalogue.setMeasurementCollection(attachedMeasurementCollection);
            Collection<CurrentSensorStatus> attachedCurrentSensorStatusCollection = new ArrayList<CurrentSensorStatus>();
            for (CurrentSensorStatus currentSensorStatusCollectionCurrentSensorStatusToAttach : currentUnitCatalogue.getCurrentSensorStatusCollection()) 
            {
                currentSensorStatusCollectionCurrentSensorStatusToAttach = em.getReference(currentSensorStatusCollectionCurrentSensorStatusToAttach.getClass(), currentSensorStatusCollectionCurrentSensorStatusToAttach.getCurrentSensorStatusPK());
                attachedCurrentSensorStatusCollection.add(currentSensorStatusCollectionCurrentSensorStatusToAttach);
            }
            currentUnitCatalogue.setCurrentSensorStatusCollection(attachedCurrentSensorStatusCollection);
            // The unit becomes managed before any back-link is set, so the merges below tie the
            // other entities to the managed instance rather than to a detached one.
            em.persist(currentUnitCatalogue);
            if (fwVer != null) 
            {
                // Firmware keeps its own collection of units; adding the new unit keeps that
                // inverse side in step with fwVer for the rest of this persistence context.
                fwVer.getCurrentUnitCatalogueCollection().add(currentUnitCatalogue);
                fwVer = em.merge(fwVer);
            }
            if (currentNetworkTopology != null) 
            {
                // A topology belongs to one unit at a time here: if it was already linked to
                // another unit, that unit's link is cleared first. For example, if topology T was
                // linked to unit 5 and new unit 9 takes T, unit 5's currentNetworkTopology becomes
                // null and T then points at 9.
                CurrentUnitCatalogue oldCurrentUnitCatalogueOfCurrentNetworkTopology = currentNetworkTopology.getCurrentUnitCatalogue();
                if (oldCurrentUnitCatalogueOfCurrentNetworkTopology != null) 
                {
                    oldCurrentUnitCatalogueOfCurrentNetworkTopology.setCurrentNetworkTopology(null);
                    oldCurrentUnitCatalogueOfCurrentNetworkTopology = em.merge(oldCurrentUnitCatalogueOfCurrentNetworkTopology);
                }
                currentNetworkTopology.setCurrentUnitCatalogue(currentUnitCatalogue);
                currentNetworkTopology = em.merge(currentNetworkTopology);
            }
            // The unit status is taken over in the same way, clearing the link on any unit that
            // held it before.
            if (currentUnitStatus != null) 
            {
                CurrentUnitCatalogue oldCurrentUnitCatalogueOfCurrentUnitStatus = currentUnitStatus.getCurrentUnitCatalogue();
                if (oldCurrentUnitCatalogueOfCurrentUnitStatus != null) 
                {
                    oldCurrentUnitCatalogueOfCurrentUnitStatus.setCurrentUnitStatus(null);
                    oldCurrentUnitCatalogueOfCurrentUnitStatus = em.merge(oldCurrentUnitCatalogueOfCurrentUnitStatus);
                }
                currentUnitStatus.setCurrentUnitCatalogue(currentUnitCatalogue);
                currentUnitStatus = em.merge(currentUnitStatus);
            }
            // Roles sit on the other side of a shared collection relation, so the unit is added to
            // each role's list and no previous owner is replaced.
            for (RoleTable roleTableCollectionRoleTable : currentUnitCatalogue.getRoleTableCollection()) 
            {
                roleTableCollectionRoleTable.getCurrentUnitCatalogueCollection().add(currentUnitCatalogue);
                roleTableCollectionRoleTable = em.merge(roleTableCollectionRoleTable);
            }
            // Each position is moved to the new unit: its idUnit is repointed and, if it belonged
            // to another unit, it is removed from that unit's collection. A position held by unit
            // 3 thus ends up only in the new unit's collection. The removal passes the merged
            // instance, so it relies on the entities' equals to match the element in the old list.
            for (UnitPosition unitPositionCollectionUnitPosition : currentUnitCatalogue.getUnitPositionCollection()) 
            {
                CurrentUnitCatalogue oldIdUnitOfUnitPositionCollectionUnitPosition = unitPositionCollectionUnitPosition.getIdUnit();
                unitPositionCollectionUnitPosition.setIdUnit(currentUnitCatalogue);
                unitPositionCollectionUnitPosition = em.merge(unitPositionCollectionUnitPosition);
                if (oldIdUnitOfUnitPositionCollectionUnitPosition != null) 
                {
                    oldIdUnitOfUnitPositionCollectionUnitPosition.getUnitPositionCollection().remove(unitPositionCollectionUnitPosition);
                    oldIdUnitOfUnitPositionCollectionUnitPosition = em.merge(oldIdUnitOfUnitPositionCollectionUnitPosition);
                }
            }
            // This collection holds topologies whose idUnitMaster is this unit, a relation
            // separate from the one-to-one currentNetworkTopology link above; each is moved from
            // its previous master the same way positions are.
            for (CurrentNetworkTopology currentNetworkTopologyCollectionCurrentNetworkTopology : currentUnitCatalogue.getCurrentNetworkTopologyCollection()) 
            {
                CurrentUnitCatalogue oldIdUnitMasterOfCurrentNetworkTopologyCollectionCurrentNetworkTopology = currentNetworkTopologyCollectionCurrentNetworkTopology.getIdUnitMaster();
                currentNetworkTopologyCollectionCurrentNetworkTopology.setIdUnitMaster(currentUnitCatalogue);
                currentNetworkTopologyCollectionCurrentNetworkTopology = em.merge(currentNetworkTopologyCollectionCurrentNetworkTopology);
                if (oldIdUnitMasterOfCurrentNetworkTopologyCollectionCurrentNetworkTopology != null) 
                {
                    oldIdUnitMasterOfCurrentNetworkTopologyCollectionCurrentNetworkTopology.getCurrentNetworkTopologyCollection().remove(currentNetworkTopologyCollectionCurrentNetworkTopology);
                    oldIdUnitMasterOfCurrentNetworkTopologyCollectionCurrentNetworkTopology = em.merge(oldIdUnitMasterOfCurrentNetworkTopologyCollectionCurrentNetworkTopology);
                }
            }
            // Measurements are reassigned to the new unit and dropped from their previous unit's
            // collection, as positions are.
            for (Measurement measurementCollectionMeasurement : currentUnitCatalogue.getMeasurementCollection()) 
            {
                CurrentUnitCatalogue oldIdUnitOfMeasurementCollectionMeasurement = measurementCollectionMeasurement.getIdUnit();
                measurementCollectionMeasurement.setIdUnit(currentUnitCatalogue);
                measurementCollectionMeasurement = em.merge(measurementCollectionMeasurement);
                if (oldIdUnitOfMeasurementCollectionMeasurement != null) 
                {
                    oldIdUnitOfMeasurementCollectionMeasurement.getMeasurementCollection().remove(measurementCollectionMeasurement);
                    oldIdUnitOfMeasurementCollectionMeasurement = em.merge(oldIdUnitOfMeasurementCollectionMeasurement);
                }
            }
            // Sensor statuses are reassigned through their currentUnitCatalogue field and dropped
            // from the previous unit's collection.
            for (CurrentSensorStatus currentSensorStatusCollectionCurrentSensorStatus : currentUnitCatalogue.getCurrentSensorStatusCollection()) 
            {
                CurrentUnitCatalogue oldCurrentUnitCatalogueOfCurrentSensorStatusCollectionCurrentSensorStatus = currentSensorStatusCollectionCurrentSensorStatus.getCurrentUnitCatalogue();
                currentSensorStatusCollectionCurrentSensorStatus.setCurrentUnitCatalogue(currentUnitCatalogue);
                currentSensorStatusCollectionCurrentSensorStatus = em.merge(currentSensorStatusCollectionCurrentSensorStatus);
                if (oldCurrentUnitCatalogueOfCurrentSensorStatusCollectionCurrentSensorStatus != null) 
                {
                    oldCurrentUnitCatalogueOfCurrentSensorStatusCollectionCurrentSensorStatus.getCurrentSensorStatusCollection().remove(currentSensorStatusCollectionCurrentSensorStatus);
                    oldCurrentUnitCatalogueOfCurrentSensorStatusCollectionCurrentSensorStatus = em.merge(oldCurrentUnitCatalogueOfCurrentSensorStatusCollectionCurrentSensorStatus);
                }
            }
            // The persist and every merge above become durable together at this commit; a
            // duplicate key can surface here as well as at persist.
            em.getTransaction().commit();
        } 
        catch (Exception ex) 
        {
            // Any failure is checked against the database through a separate EntityManager: if a
            // unit with this idUnit exists, the cause is wrapped in PreexistingEntityException,
            // otherwise the original exception is rethrown unchanged.
            if (findCurrentUnitCatalogue(currentUnitCatalogue.getIdUnit()) != null) 
            {
                throw new PreexistingEntityException("CurrentUnitCatalogue " + currentUnitCatalogue + " already exists.", ex);
            }
            throw ex;
        } 
        finally 
        {
            // The manager is closed on every path, including after a failure before commit.
            if (em != null) 
            {
                em.close();
            }
        }
    }

    /**
     * Replaces the stored state of the unit identified by the given object's idUnit and moves
     * related entities between units so both sides agree. The incoming collections are iterated
     * without null checks, so each must be non-null, even if empty. All validation runs before any
     * change is made, so an IllegalOrphanException leaves the database untouched.
     */
    public void edit(CurrentUnitCatalogue currentUnitCatalogue) throws IllegalOrphanException, NonexistentEntityException, Exception 
    {
        EntityManager em = null;
        try 
        {
            em = getEntityManager();
            em.getTransaction().begin();
            // The stored version, loaded in this transaction, supplies the old side of every
            // comparison; each old/new pair below is diffed to decide which links to drop and
            // which to add.
            CurrentUnitCatalogue persistentCurrentUnitCatalogue = em.find(CurrentUnitCatalogue.class, currentUnitCatalogue.getIdUnit());
            Firmware fwVerOld = persistentCurrentUnitCatalogue.getFwVer();
            Firmware fwVerNew = currentUnitCatalogue.getFwVer();
            CurrentNetworkTopology currentNetworkTopologyOld = persistentCurrentUnitCatalogue.getCurrentNetworkTopology();
            CurrentNetworkTopology currentNetworkTopologyNew = currentUnitCatalogue.getCurrentNetworkTopology();
            CurrentUnitStatus currentUnitStatusOld = persistentCurrentUnitCatalogue.getCurrentUnitStatus();
            CurrentUnitStatus currentUnitStatusNew = currentUnitCatalogue.getCurrentUnitStatus();
            Collection<RoleTable> roleTableCollectionOld = persistentCurrentUnitCatalogue.getRoleTableCollection();
            Collection<RoleTable> roleTableCollectionNew = currentUnitCatalogue.getRoleTableCollection();
            Collection<UnitPosition> unitPositionCollectionOld = persistentCurrentUnitCatalogue.getUnitPositionCollection();
            Collection<UnitPosition> unitPositionCollectionNew = currentUnitCatalogue.getUnitPositionCollection();
            Collection<CurrentNetworkTopology> currentNetworkTopologyCollectionOld = persistentCurrentUnitCatalogue.getCurrentNetworkTopologyCollection();
            Collection<CurrentNetworkTopology> currentNetworkTopologyCollectionNew = currentUnitCatalogue.getCurrentNetworkTopologyCollection();
            Collection<Measurement> measurementCollectionOld = persistentCurrentUnitCatalogue.getMeasurementCollection();
            Collection<Measurement> measurementCollectionNew = currentUnitCatalogue.getMeasurementCollection();
            Collection<CurrentSensorStatus> currentSensorStatusCollectionOld = persistentCurrentUnitCatalogue.getCurrentSensorStatusCollection();
            Collection<CurrentSensorStatus> currentSensorStatusCollectionNew = currentUnitCatalogue.getCurrentSensorStatusCollection();
            // Stays null until the first violation, so a non-null list afterwards means the edit
            // is refused; every violation is gathered before throwing, so the caller sees all
            // problems at once.
            List<String> illegalOrphanMessages = null;
            // An existing topology link may not be dropped or swapped: any change from a non-null
            // old value, including to null, is refused. A unit that had no topology may still gain
            // one.
            if (currentNetworkTopologyOld != null && !currentNetworkTopologyOld.equals(currentNetworkTopologyNew)) 
            {
                if (illegalOrphanMessages == null) 
                {
                    illegalOrphanMessages = new ArrayList<String>();
                }
                illegalOrphanMessages.add("You must retain CurrentNetworkTopology " + currentNetworkTopologyOld + " since its currentUnitCatalogue field is not nullable.");
            }
            // The unit status link follows the same rule: once set it cannot be cleared or
            // replaced through edit.
            if (currentUnitStatusOld != null && !currentUnitStatusOld.equals(currentUnitStatusNew)) 
            {
                if (illegalOrphanMessages == null) 
                {
                    illegalOrphanMessages = new ArrayList<String>();
                }
                illegalOrphanMessages.add("You must retain CurrentUnitStatus " + currentUnitStatusOld + " since its currentUnitCatalogue field is not nullable.");
            }
            // Every position, master topology, measurement and sensor status in the stored
            // collections must still appear in the new ones. For example, stored measurements {m1,
            // m2} against new {m1} refuse the edit, because m2 would lose its unit. Adding
            // elements is allowed. Membership uses contains, so it relies on the entities' equals.
            for (UnitPosition unitPositionCollectionOldUnitPosition : unitPositionCollectionOld) 
            {
                if (!unitPositionCollectionNew.contains(unitPositionCollectionOldUnitPosition)) 
                {
                    if (illegalOrphanMessages == null) 
                    {
                        illegalOrphanMessages = new ArrayList<String>();
                    }
                    illegalOrphanMessages.add("You must retain UnitPosition " + unitPositionCollectionOldUnitPosition + " since its idUnit field is not nullable.");
                }
            }
            for (CurrentNetworkTopology currentNetworkTopologyCollectionOldCurrentNetworkTopology : currentNetworkTopologyCollectionOld) 
            {
                if (!currentNetworkTopologyCollectionNew.contains(currentNetworkTopologyCollectionOldCurrentNetworkTopology)) 
                {
                    if (illegalOrphanMessages == null) 
                    {
                        illegalOrphanMessages = new ArrayList<String>();
                    }
                    illegalOrphanMessages.add("You must retain CurrentNetworkTopology " + currentNetworkTopologyCollectionOldCurrentNetworkTopology + " since its idUnitMaster field is not nullable.");
                }
            }
            for (Measurement measurementCollectionOldMeasurement : measurementCollectionOld) 
            {
                if (!measurementCollectionNew.contains(measurementCollectionOldMeasurement)) 
                {
                    if (illegalOrphanMessages == null) 
                    {
                        illegalOrphanMessages = new ArrayList<String>();
                    }
                    illegalOrphanMessages.add("You must retain Measurement " + measurementCollectionOldMeasurement + " since its idUnit field is not nullable.");
                }
            }
            for (CurrentSensorStatus currentSensorStatusCollectionOldCurrentSensorStatus : currentSensorStatusCollectionOld) 
            {
                if (!currentSensorStatusCollectionNew.contains(currentSensorStatusCollectionOldCurrentSensorStatus)) 
                {
                    if (illegalOrphanMessages == null) 
                    {
                        illegalOrphanMessages = new ArrayList<String>();
                    }
                    illegalOrphanMessages.add("You must retain CurrentSensorStatus " + currentSensorStatusCollectionOldCurrentSensorStatus + " since its currentUnitCatalogue field is not nullable.");
                }
            }
            // Thrown after the transaction began but before any change; the finally block closes
            // the manager without a commit.
            if (illegalOrphanMessages != null) 
            {
                throw new IllegalOrphanException(illegalOrphanMessages);
            }
            // From here the new values are replaced by managed references looked up by key, as in
            // create, and the local New variables are reassigned so the diff loops below compare
            // managed references.
            if (fwVerNew != null) 
            {
                fwVerNew = em.getReference(fwVerNew.getClass(), fwVerNew.getId());
                currentUnitCatalogue.setFwVer(fwVerNew);
            }
            if (currentNetworkTopologyNew != null) 
            {
                currentNetworkTopologyNew = em.getReference(currentNetworkTopologyNew.getClass(), currentNetworkTopologyNew.getIdUnit());
                currentUnitCatalogue.setCurrentNetworkTopology(currentNetworkTopologyNew);
            }
            if (currentUnitStatusNew != null) 
            {
                currentUnitStatusNew = em.getReference(currentUnitStatusNew.getClass(), currentUnitStatusNew.getIdUnit());
                currentUnitCatalogue.setCurrentUnitStatus(currentUnitStatusNew);
            }
            Collection<RoleTable> attachedRoleTableCollectionNew = new ArrayList<RoleTable>();
            for (RoleTable roleTableCollectionNewRoleTableToAttach : roleTableCollectionNew) 
            {
                roleTableCollectionNewRoleTableToAttach = em.getReference(roleTableCollectionNewRoleTableToAttach.getClass(), roleTableCollectionNewRoleTableToAttach.getName());
                attachedRoleTableCollectionNew.add(roleTableCollectionNewRoleTableToAttach);
            }
            roleTableCollectionNew = attachedRoleTableCollectionNew;
            currentUnitCatalogue.setRoleTableCollection(roleTableCollectionNew);
            Collection<UnitPosition> attachedUnitPositionCollectionNew = new ArrayList<UnitPosition>();
            for (UnitPosition unitPositionCollectionNewUnitPositionToAttach : unitPositionCollectionNew) 
            {
                unitPositionCollectionNewUnitPositionToAttach = em.getReference(unitPositionCollectionNewUnitPositionToAttach.getClass(), unitPositionCollectionNewUnitPositionToAttach.getRecordNumber());
                attachedUnitPositionCollectionNew.add(unitPositionCollectionNewUnitPositionToAttach);
            }
            unitPositionCollectionNew = attachedUnitPositionCollectionNew;
            currentUnitCatalogue.setUnitPositionCollection(unitPositionCollectionNew);
            Collection<CurrentNetworkTopology> attachedCurrentNetworkTopologyCollectionNew = new ArrayList<CurrentNetworkTopology>();
            for (CurrentNetworkTopology currentNetworkTopologyCollectionNewCurrentNetworkTopologyToAttach : currentNetworkTopologyCollectionNew) 
            {
                currentNetworkTopologyCollectionNewCurrentNetworkTopologyToAttach = em.getReference(currentNetworkTopologyCollectionNewCurrentNetworkTopologyToAttach.getClass(), currentNetworkTopologyCollectionNewCurrentNetworkTopologyToAttach.getIdUnit());
                attachedCurrentNetworkTopologyCollectionNew.add(currentNetworkTopologyCollectionNewCurrentNetworkTopologyToAttach);
            }
            currentNetworkTopologyCollectionNew = attachedCurrentNetworkTopologyCollectionNew;
            currentUnitCatalogue.setCurrentNetworkTopologyCollection(currentNetworkTopologyCollectionNew);
            Collection<Measurement> attachedMeasurementCollectionNew = new ArrayList<Measurement>();
            for (Measurement measurementCollectionNewMeasurementToAttach : measurementCollectionNew) 
            {
                measurementCollectionNewMeasurementToAttach = em.getReference(measurementCollectionNewMeasurementToAttach.getClass(), measurementCollectionNewMeasurementToAttach.getId());
                attachedMeasurementCollectionNew.add(measurementCollectionNewMeasurementToAttach);
            }
            measurementCollectionNew = attachedMeasurementCollectionNew;
            currentUnitCatalogue.setMeasurementCollection(measurementCollectionNew);
            Collection<CurrentSensorStatus> attachedCurrentSensorStatusCollectionNew = new ArrayList<CurrentSensorStatus>();
            for (CurrentSensorStatus currentSensorStatusCollectionNewCurrentSensorStatusToAttach : currentSensorStatusCollectionNew) 
            {
                currentSensorStatusCollectionNewCurrentSensorStatusToAttach = em.getReference(currentSensorStatusCollectionNewCurrentSensorStatusToAttach.getClass(), currentSensorStatusCollectionNewCurrentSensorStatusToAttach.getCurrentSensorStatusPK());
                attachedCurrentSensorStatusCollectionNew.add(currentSensorStatusCollectionNewCurrentSensorStatusToAttach);
            }
            currentSensorStatusCollectionNew = attachedCurrentSensorStatusCollectionNew;
            currentUnitCatalogue.setCurrentSensorStatusCollection(currentSensorStatusCollectionNew);
            // merge copies the incoming state onto the managed unit and returns that managed
            // instance; the reassignment matters because the back-links set below must point at
            // the managed copy, not at the caller's detached object.
            currentUnitCatalogue = em.merge(currentUnitCatalogue);
            // Firmware is diffed both ways: with old F1 and new F2, F1 loses the unit from its
            // list and F2 gains it; when both are the same firmware neither branch runs, and a
            // null on one side skips only that side.
            if (fwVerOld != null && !fwVerOld.equals(fwVerNew)) 
            {
                fwVerOld.getCurrentUnitCatalogueCollection().remove(currentUnitCatalogue);
                fwVerOld = em.merge(fwVerOld);
            }
            if (fwVerNew != null && !fwVerNew.equals(fwVerOld)) 
            {
                fwVerNew.getCurrentUnitCatalogueCollection().add(currentUnitCatalogue);
                fwVerNew = em.merge(fwVerNew);
            }
            // Because an existing topology link cannot be changed, this path serves a unit that
            // had none; any other unit holding the chosen topology is unlinked first, as in
            // create.
            if (currentNetworkTopologyNew != null && !currentNetworkTopologyNew.equals(currentNetworkTopologyOld)) 
            {
                CurrentUnitCatalogue oldCurrentUnitCatalogueOfCurrentNetworkTopology = currentNetworkTopologyNew.getCurrentUnitCatalogue();
                if (oldCurrentUnitCatalogueOfCurrentNetworkTopology != null) 
                {
                    oldCurrentUnitCatalogueOfCurrentNetworkTopology.setCurrentNetworkTopology(null);
                    oldCurrentUnitCatalogueOfCurrentNetworkTopology = em.merge(oldCurrentUnitCatalogueOfCurrentNetworkTopology);
                }
                currentNetworkTopologyNew.setCurrentUnitCatalogue(currentUnitCatalogue);
                currentNetworkTopologyNew = em.merge(currentNetworkTopologyNew);
            }
            // A newly set unit status is taken over the same way, clearing the link on any unit
            // that held it before.
            if (currentUnitStatusNew != null && !currentUnitStatusNew.equals(currentUnitStatusOld)) 
            {
                CurrentUnitCatalogue oldCurrentUnitCatalogueOfCurrentUnitStatus = currentUnitStatusNew.getCurrentUnitCatalogue();
                if (oldCurrentUnitCatalogueOfCurrentUnitStatus != null) 
                {
                    oldCurrentUnitCatalogueOfCurrentUnitStatus.setCurrentUnitStatus(null);
                    oldCurrentUnitCatalogueOfCurrentUnitStatus = em.merge(oldCurrentUnitCatalogueOfCurrentUnitStatus);
                }
                currentUnitStatusNew.setCurrentUnitCatalogue(currentUnitCatalogue);
                currentUnitStatusNew = em.merge(currentUnitStatusNew);
            }
            // Role links are diffed as sets: with stored {r1, r2} and new {r2, r3}, r1 drops the
            // unit, r3 gains it and r2 is left alone, so no role lists the unit twice.
            for (RoleTable roleTableCollectionOldRoleTable : roleTableCollectionOld) 
            {
                if (!roleTableCollectionNew.contains(roleTableCollectionOldRoleTable)) 
                {
                    roleTableCollectionOldRoleTable.getCurrentUnitCatalogueCollection().remove(currentUnitCatalogue);
                    roleTableCollectionOldRoleTable = em.merge(roleTableCollectionOldRoleTable);
                }
            }
            for (RoleTable roleTableCollectionNewRoleTable : roleTableCollectionNew) 
            {
                if (!roleTableCollectionOld.contains(roleTableCollectionNewRoleTable)) 
                {
                    roleTableCollectionNewRoleTable.getCurrentUnitCatalogueCollection().add(currentUnitCatalogue);
                    roleTableCollectionNewRoleTable = em.merge(roleTableCollectionNewRoleTable);
                }
            }
            // Only positions new to this unit are reassigned; positions it already held keep their
            // owner untouched. The equals check stops the unit from removing the element from its
            // own collection when the position already named it.
            for (UnitPosition unitPositionCollectionNewUnitPosition : unitPositionCollectionNew) 
            {
                if (!unitPositionCollectionOld.contains(unitPositionCollectionNewUnitPosition)) 
                {
                    CurrentUnitCatalogue oldIdUnitOfUnitPositionCollectionNewUnitPosition = unitPositionCollectionNewUnitPosition.getIdUnit();
                    unitPositionCollectionNewUnitPosition.setIdUnit(currentUnitCatalogue);
                    unitPositionCollectionNewUnitPosition = em.merge(unitPositionCollectionNewUnitPosition);
                    if (oldIdUnitOfUnitPositionCollectionNewUnitPosition != null && !oldIdUnitOfUnitPositionCollectionNewUnitPosition.equals(currentUnitCatalogue)) 
                    {
                        oldIdUnitOfUnitPositionCollectionNewUnitPosition.getUnitPositionCollection().remove(unitPositionCollectionNewUnitPosition);
                        oldIdUnitOfUnitPositionCollectionNewUnitPosition = em.merge(oldIdUnitOfUnitPositionCollectionNewUnitPosition);
                    }
                }
            }
            // Topologies newly placed under this unit as master are moved from their previous
            // master in the same way.
            for (CurrentNetworkTopology currentNetworkTopologyCollectionNewCurrentNetworkTopology : currentNetworkTopologyCollectionNew) 
            {
                if (!currentNetworkTopologyCollectionOld.contains(currentNetworkTopologyCollectionNewCurrentNetworkTopology)) 
                {
                    CurrentUnitCatalogue oldIdUnitMasterOfCurrentNetworkTopologyCollectionNewCurrentNetworkTopology = currentNetworkTopologyCollectionNewCurrentNetworkTopology.getIdUnitMaster();
                    currentNetworkTopologyCollectionNewCurrentNetworkTopology.setIdUnitMaster(currentUnitCatalogue);
                    currentNetworkTopologyCollectionNewCurrentNetworkTopology = em.merge(currentNetworkTopologyCollectionNewCurrentNetworkTopology);
                    if (oldIdUnitMasterOfCurrentNetworkTopologyCollectionNewCurrentNetworkTopology != null && !oldIdUnitMasterOfCurrentNetworkTopologyCollectionNewCurrentNetworkTopology.equals(currentUnitCatalogue)) 
                    {
                        oldIdUnitMasterOfCurrentNetworkTopologyCollectionNewCurrentNetworkTopology.getCurrentNetworkTopologyCollection().remove(currentNetworkTopologyCollectionNewCurrentNetworkTopology);
                        oldIdUnitMasterOfCurrentNetworkTopologyCollectionNewCurrentNetworkTopology = em.merge(oldIdUnitMasterOfCurrentNetworkTopologyCollectionNewCurrentNetworkTopology);
                    }
                }
            }
            // New measurements are moved from their previous unit in the same way.
            for (Measurement measurementCollectionNewMeasurement : measurementCollectionNew) 
            {
                if (!measurementCollectionOld.contains(measurementCollectionNewMeasurement)) 
                {
                    CurrentUnitCatalogue oldIdUnitOfMeasurementCollectionNewMeasurement = measurementCollectionNewMeasurement.getIdUnit();
                    measurementCollectionNewMeasurement.setIdUnit(currentUnitCatalogue);
                    measurementCollectionNewMeasurement = em.merge(measurementCollectionNewMeasurement);
                    if (oldIdUnitOfMeasurementCollectionNewMeasurement != null && !oldIdUnitOfMeasurementCollectionNewMeasurement.equals(currentUnitCatalogue)) 
                    {
                        oldIdUnitOfMeasurementCollectionNewMeasurement.getMeasurementCollection().remove(measurementCollectionNewMeasurement);
                        oldIdUnitOfMeasurementCollectionNewMeasurement = em.merge(oldIdUnitOfMeasurementCollectionNewMeasurement);
                    }
                }
            }
            // New sensor statuses are moved likewise; nothing is removed from this unit here,
            // since the retention check above has already refused dropping any.
            for (CurrentSensorStatus currentSensorStatusCollectionNewCurrentSensorStatus : currentSensorStatusCollectionNew) 
            {
                if (!currentSensorStatusCollectionOld.contains(currentSensorStatusCollectionNewCurrentSensorStatus)) 
                {
                    CurrentUnitCatalogue oldCurrentUnitCatalogueOfCurrentSensorStatusCollectionNewCurrentSensorStatus = currentSensorStatusCollectionNewCurrentSensorStatus.getCurrentUnitCatalogue();
                    currentSensorStatusCollectionNewCurrentSensorStatus.setCurrentUnitCatalogue(currentUnitCatalogue);
                    currentSensorStatusCollectionNewCurrentSensorStatus = em.merge(currentSensorStatusCollectionNewCurrentSensorStatus);
                    if (oldCurrentUnitCatalogueOfCurrentSensorStatusCollectionNewCurrentSensorStatus != null && !oldCurrentUnitCatalogueOfCurrentSensorStatusCollectionNewCurrentSensorStatus.equals(currentUnitCatalogue)) 
                    {
                        oldCurrentUnitCatalogueOfCurrentSensorStatusCollectionNewCurrentSensorStatus.getCurrentSensorStatusCollection().remove(currentSensorStatusCollectionNewCurrentSensorStatus);
                        oldCurrentUnitCatalogueOfCurrentSensorStatusCollectionNewCurrentSensorStatus = em.merge(oldCurrentUnitCatalogueOfCurrentSensorStatusCollectionNewCurrentSensorStatus);
                    }
                }
            }
            em.getTransaction().commit();
        } 
        catch (Exception ex) 
        {
            // Failures are translated only when the exception carries no message: if the unit can
            // no longer be found by idUnit, a NonexistentEntityException is thrown instead. Every
            // other failure propagates unchanged.
            String msg = ex.getLocalizedMessage();
            if (msg == null || msg.length() == 0) 
            {
                Short id = currentUnitCatalogue.getIdUnit();
                if (findCurrentUnitCatalogue(id) == null) 
                {
                    throw new NonexistentEntityException("The currentUnitCatalogue with id " + id + " no longer exists.");
                }
            }
            throw ex;
        } 
        finally 
        {
            if (em != null) 
            {
                em.close();
            }
        }
    }

    /**
     * Deletes the unit with the given idUnit after checking that no dependent row would be
     * orphaned, and takes it out of the inverse lists of its firmware and roles. Unlike create and
     * edit there is no catch block, so every other exception propagates unwrapped.
     */
    public void destroy(Short id) throws IllegalOrphanException, NonexistentEntityException 
    {
        EntityManager em = null;
        try 
        {
            em = getEntityManager();
            em.getTransaction().begin();
            CurrentUnitCatalogue currentUnitCatalogue;
            try 
            {
                // getReference may report a missing row at once or only when the instance is first
                // used, so the getIdUnit call touches the instance inside this try, and the catch
                // reports a missing row as NonexistentEntityException.
                currentUnitCatalogue = em.getReference(CurrentUnitCatalogue.class, id);
                currentUnitCatalogue.getIdUnit();
            } 
            catch (EntityNotFoundException enfe) 
            {
                throw new NonexistentEntityException("The currentUnitCatalogue with id " + id + " no longer exists.", enfe);
            }
            // Any linked topology or status, and any element of the position, master-topology,
            // measurement or sensor-status collections, blocks deletion; a single Measurement is
            // enough to refuse it. Messages for all blockers are gathered before throwing, and
            // nothing has changed at that point.
            List<String> illegalOrphanMessages = null;
            CurrentNetworkTopology currentNetworkTopologyOrphanCheck = currentUnitCatalogue.getCurrentNetworkTopology();
            if (currentNetworkTopologyOrphanCheck != null) 
            {
                if (illegalOrphanMessages == null) 
                {
                    illegalOrphanMessages = new ArrayList<String>();
                }
                illegalOrphanMessages.add("This CurrentUnitCatalogue (" + currentUnitCatalogue + ") cannot be destroyed since the CurrentNetworkTopology " + currentNetworkTopologyOrphanCheck + " in its currentNetworkTopology field has a non-nullable currentUnitCatalogue field.");
            }
            CurrentUnitStatus currentUnitStatusOrphanCheck = currentUnitCatalogue.getCurrentUnitStatus();
            if (currentUnitStatusOrphanCheck != null) 
            {
                if (illegalOrphanMessages == null) 
                {
                    illegalOrphanMessages = new ArrayList<String>();
                }
                illegalOrphanMessages.add("This CurrentUnitCatalogue (" + currentUnitCatalogue + ") cannot be destroyed since the CurrentUnitStatus " + currentUnitStatusOrphanCheck + " in its currentUnitStatus field has a non-nullable currentUnitCatalogue field.");
            }
            Collection<UnitPosition> unitPositionCollectionOrphanCheck = currentUnitCatalogue.getUnitPositionCollection();
            for (UnitPosition unitPositionCollectionOrphanCheckUnitPosition : unitPositionCollectionOrphanCheck) 
            {
                if (illegalOrphanMessages == null) 
                {
                    illegalOrphanMessages = new ArrayList<String>();
                }
                illegalOrphanMessages.add("This CurrentUnitCatalogue (" + currentUnitCatalogue + ") cannot be destroyed since the UnitPosition " + unitPositionCollectionOrphanCheckUnitPosition + " in its unitPositionCollection field has a non-nullable idUnit field.");
            }
            Collection<CurrentNetworkTopology> currentNetworkTopologyCollectionOrphanCheck = currentUnitCatalogue.getCurrentNetworkTopologyCollection();
            for (CurrentNetworkTopology currentNetworkTopologyCollectionOrphanCheckCurrentNetworkTopology : currentNetworkTopologyCollectionOrphanCheck) 
            {
                if (illegalOrphanMessages == null) 
                {
                    illegalOrphanMessages = new ArrayList<String>();
                }
                illegalOrphanMessages.add("This CurrentUnitCatalogue (" + currentUnitCatalogue + ") cannot be destroyed since the CurrentNetworkTopology " + currentNetworkTopologyCollectionOrphanCheckCurrentNetworkTopology + " in its currentNetworkTopologyCollection field has a non-nullable idUnitMaster field.");
            }
            Collection<Measurement> measurementCollectionOrphanCheck = currentUnitCatalogue.getMeasurementCollection();
            for (Measurement measurementCollectionOrphanCheckMeasurement : measurementCollectionOrphanCheck) 
            {
                if (illegalOrphanMessages == null) 
                {
                    illegalOrphanMessages = new ArrayList<String>();
                }
                illegalOrphanMessages.add("This CurrentUnitCatalogue (" + currentUnitCatalogue + ") cannot be destroyed since the Measurement " + measurementCollectionOrphanCheckMeasurement + " in its measurementCollection field has a non-nullable idUnit field.");
            }
            Collection<CurrentSensorStatus> currentSensorStatusCollectionOrphanCheck = currentUnitCatalogue.getCurrentSensorStatusCollection();
            for (CurrentSensorStatus currentSensorStatusCollectionOrphanCheckCurrentSensorStatus : currentSensorStatusCollectionOrphanCheck) 
            {
                if (illegalOrphanMessages == null) 
                {
                    illegalOrphanMessages = new ArrayList<String>();
                }
                illegalOrphanMessages.add("This CurrentUnitCatalogue (" + currentUnitCatalogue + ") cannot be destroyed since the CurrentSensorStatus " + currentSensorStatusCollectionOrphanCheckCurrentSensorStatus + " in its currentSensorStatusCollection field has a non-nullable currentUnitCatalogue field.");
            }
            if (illegalOrphanMessages != null) 
            {
                throw new IllegalOrphanException(illegalOrphanMessages);
            }
            // Firmware and roles do not block deletion; the unit is only taken out of their lists
            // so that the managed entities do not keep pointing at a removed row.
            Firmware fwVer = currentUnitCatalogue.getFwVer();
            if (fwVer != null) 
            {
                fwVer.getCurrentUnitCatalogueCollection().remove(currentUnitCatalogue);
                fwVer = em.merge(fwVer);
            }
            Collection<RoleTable> roleTableCollection = currentUnitCatalogue.getRoleTableCollection();
            for (RoleTable roleTableCollectionRoleTable : roleTableCollection) 
            {
                roleTableCollectionRoleTable.getCurrentUnitCatalogueCollection().remove(currentUnitCatalogue);
                roleTableCollectionRoleTable = em.merge(roleTableCollectionRoleTable);
            }
            // Removal comes after the inverse sides are updated, so all of these changes commit
            // together.
            em.remove(currentUnitCatalogue);
            em.getTransaction().commit();
        } 
        finally 
        {
            if (em != null) 
            {
                em.close();
            }
        }
    }

    /**
     * Returns every unit without paging; the -1 arguments are ignored because all is true.
     */
    public List<CurrentUnitCatalogue> findCurrentUnitCatalogueEntities() 
    {
        return findCurrentUnitCatalogueEntities(true, -1, -1);
    }

    /**
     * Returns one page; the argument order is maxResults, then firstResult. For example, (10, 20)
     * skips the first 20 rows and returns up to 10. The query has no ORDER BY, so the database
     * decides which rows form a page.
     */
    public List<CurrentUnitCatalogue> findCurrentUnitCatalogueEntities(int maxResults, int firstResult) 
    {
        return findCurrentUnitCatalogueEntities(false, maxResults, firstResult);
    }

    /**
     * Builds an untyped criteria query that selects the whole entity. Paging is applied only when
     * all is false, so negative limits reach setMaxResults and setFirstResult only through the
     * paged overload, where JPA rejects them with IllegalArgumentException.
     */
    private List<CurrentUnitCatalogue> findCurrentUnitCatalogueEntities(boolean all, int maxResults, int firstResult) 
    {
        EntityManager em = getEntityManager();
        try 
        {
            CriteriaQuery cq = em.getCriteriaBuilder().createQuery();
            cq.select(cq.from(CurrentUnitCatalogue.class));
            Query q = em.createQuery(cq);
            if (!all) 
            {
                q.setMaxResults(maxResults);
                q.setFirstResult(firstResult);
            }
            // The list is returned before the manager closes in finally, and its entities are
            // detached from then on.
            return q.getResultList();
        } 
        finally 
        {
            em.close();
        }
    }

    /**
     * Looks up by primary key in a new manager and returns null when no row exists; create and
     * edit rely on that null to classify their failures.
     */
    public CurrentUnitCatalogue findCurrentUnitCatalogue(Short id) 
    {
        EntityManager em = getEntityManager();
        try 
        {
            return em.find(CurrentUnitCatalogue.class, id);
        } 
        finally 
        {
            em.close();
        }
    }

    /**
     * Runs the named query CurrentUnitCatalogue.findBySerialNum with the serialNum parameter
     * bound. getSingleResult throws NoResultException when no unit matches and
     * NonUniqueResultException when several do, rather than returning null.
     */
    public CurrentUnitCatalogue findBySerialNum(BigInteger serialNum) 
    {
        EntityManager em = getEntityManager();
        try 
        {
            TypedQuery<CurrentUnitCatalogue> query = em.createNamedQuery("CurrentUnitCatalogue.findBySerialNum", CurrentUnitCatalogue.class);
            query.setParameter("serialNum", serialNum);
            return query.getSingleResult();   
        } 
        finally 
        {
            em.close();
        }
    }
    
    /**
     * Counts rows with a criteria COUNT over the entity, which JPA returns as a Long; intValue
     * narrows it to an int, so a count above Integer.MAX_VALUE would not fit.
     */
    public int getCurrentUnitCatalogueCount() 
    {
        EntityManager em = getEntityManager();
        try 
        {
            CriteriaQuery cq = em.getCriteriaBuilder().createQuery();
            Root<CurrentUnitCatalogue> rt = cq.from(CurrentUnitCatalogue.class);
            cq.select(em.getCriteriaBuilder().count(rt));
            Query q = em.createQuery(cq);
            return ((Long) q.getSingleResult()).intValue();
        } 
        finally 
        {
            em.close();
        }
    }
    
}
