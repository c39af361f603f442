/*
 * Stateless EJB that adds no queries of its own: all access to CurrentSensorStatus comes from
 * AbstractFacade, using the entity manager injected for sensnetPU.
 */
package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.CurrentSensorStatus;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class CurrentSensorStatusFacade extends AbstractFacade<CurrentSensorStatus> {

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    public CurrentSensorStatusFacade() {
        super(CurrentSensorStatus.class);
    }
}
