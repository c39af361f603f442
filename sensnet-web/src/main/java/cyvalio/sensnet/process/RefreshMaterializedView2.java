/*
 * Holds the refresh of the materialized view getlast. Its static refreshView is called at the end
 * of RefreshMaterializedView1.refreshView. It also creates its own timer on the same schedule at
 * startup, but that timer's handler only logs, so getlast is refreshed only through the other
 * class.
 */
package cyvalio.sensnet.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ScheduleExpression;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;
import javax.sql.DataSource;

@Startup
@Singleton
public class RefreshMaterializedView2 {

  private static final Logger LOG = Logger.getLogger(RefreshMaterializedView2.class.getName());
  @Resource(lookup = "java:app/jdbc/sensnet")
  private DataSource sensnet;
  final static String[] SQL_REFRESH = new String[]{"REFRESH MATERIALIZED VIEW CONCURRENTLY getlast"
  };
  @Resource
  private TimerService timerService;
  private final AtomicBoolean refreshViewRunning = new AtomicBoolean(false);

  @PostConstruct
  public void createTimer() {
    LOG.entering(RefreshMaterializedView2.class.getName(), "createTimer");
    // refresh materialized view every 10 minutes
    ScheduleExpression everyTenMinutes = new ScheduleExpression().second("0").minute("5/10").hour("*");
    timerService.createCalendarTimer(everyTenMinutes, new TimerConfig("timer created at " + new Date(), false));
    LOG.log(Level.INFO, "timer created: {0}", everyTenMinutes);
  }

  /**
   * It takes the DataSource as an argument because a static method cannot read the injected field.
   */
  static void refreshView(final DataSource sensnet) {
    LOG.log(Level.INFO, "refresh view started");
    try (Connection conn = sensnet.getConnection()) {
      for (String cmd : SQL_REFRESH) {
        try (PreparedStatement ps = conn.prepareStatement(cmd)) {
          final long started = System.currentTimeMillis();
          ps.executeUpdate();
          LOG.log(Level.INFO, cmd + " finishes in {0}sec", (System.currentTimeMillis() - started) / 1000);
        }
      }
    } catch (SQLException ex) {
      // The failure is only logged and not rethrown, so the caller's run finishes normally.
      LOG.log(Level.WARNING, "refresh view failed with {0}", ex);
    }
  }

  /**
   * Timer callback that only logs; this view is refreshed from RefreshMaterializedView1.refreshView.
   *
   * @param timer
   */
  @Timeout
  public void handleTimer(Timer timer) {
    LOG.log(Level.INFO, "handleTimer: {0}", timer.getInfo());
    // Ticks here never touch the database, which avoids two refreshes of getlast at once.
    LOG.log(Level.INFO, "fake routine, just returning");
  }
}
