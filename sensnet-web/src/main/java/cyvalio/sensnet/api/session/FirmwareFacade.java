/*
 * Stateless EJB that exposes Firmware rows only through the operations inherited from
 * AbstractFacade, on the entity manager injected for sensnetPU.
 */
package cyvalio.sensnet.api.session;

import cyvalio.sensnet.api.entity.db.Firmware;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class FirmwareFacade extends AbstractFacade<Firmware> {

    @PersistenceContext(unitName = "sensnetPU")
    private EntityManager em;

    @Override
    protected EntityManager getEntityManager() {
        return em;
    }

    /**
     * Constructor of FirmwareFacade
     *
     */
    public FirmwareFacade() {
        super(Firmware.class);
    }

}
