/*
 * Stateless EJB that gives CurrentNetworkTopology the generic data access of AbstractFacade,
 * backed by the entity manager the container injects for sensnetPU.
 */
package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.CurrentNetworkTopology;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class CurrentNetworkTopologyFacade extends AbstractFacade<CurrentNetworkTopology> {

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * Constructor of CurrentNetworkTopologyFacade.
     *
     */
    public CurrentNetworkTopologyFacade() {
        // Binds the facade to CurrentNetworkTopology through the base-class constructor.
        super(CurrentNetworkTopology.class);
    }

}
