/*
 * Logs the caller principal and whether the caller holds the root, watch and technician roles. It
 * then calls AdminUserService.getRoles for one fixed account, with that call carrying the root
 * role from @RunAs, and drops the result.
 */
package cyvalio.sensnet.api;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.annotation.security.RunAs;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

@Stateless
@RunAs("root")
public class CloakLayer {

  private static final Logger LOG = Logger.getLogger(CloakLayer.class.getName());
  @EJB
  private AdminUserService adminUserService;
  @Resource
  SessionContext ctx;

  public void runme() {
    LOG.log(Level.INFO, ctx.getCallerPrincipal().toString());

    LOG.log(Level.INFO, "root? " + ctx.isCallerInRole("root"));
    LOG.log(Level.INFO, "watch? " + ctx.isCallerInRole("watch"));
    LOG.log(Level.INFO, "technician? " + ctx.isCallerInRole("technician"));

    adminUserService.getRoles("admin@mail.example");
  }
}
