/*
 * A startup singleton that registers a calendar timer firing at second 0 of minutes 5, 15, …, 55
 * of every hour. Each tick refreshes the materialized view getdaterange and then calls
 * RefreshMaterializedView2.refreshView, so getlast is refreshed right after it from this timer. An
 * AtomicBoolean lets only one refresh run at a time.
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
public class RefreshMaterializedView1 {

  private static final Logger LOG = Logger.getLogger(RefreshMaterializedView1.class.getName());
  @Resource(lookup = "java:app/jdbc/sensnet")
  private DataSource sensnet;
  final static String[] SQL_REFRESH = new String[]{"REFRESH MATERIALIZED VIEW CONCURRENTLY getdaterange"
  };
  @Resource
  private TimerService timerService;
  private final AtomicBoolean refreshViewRunning = new AtomicBoolean(false);

  @PostConstruct
  public void createTimer() {
    LOG.entering(RefreshMaterializedView1.class.getName(), "createTimer");
    // refresh materialized view every 10 minutes
    ScheduleExpression everyTenMinutes = new ScheduleExpression().second("0").minute("5/10").hour("*");
    // False makes the timer non-persistent, so it exists only while the application runs and is
    // created again by this @PostConstruct on each start.
    timerService.createCalendarTimer(everyTenMinutes, new TimerConfig("timer created at " + new Date(), false));
    LOG.log(Level.INFO, "timer created: {0}", everyTenMinutes);
  }

  /**
   * The SQLException is caught and logged inside, so getlast is still refreshed when the
   * getdaterange refresh fails.
   */
  static void refreshView(final DataSource sensnet) throws SQLException {
    LOG.log(Level.INFO, "refresh view started");
    try (Connection conn = sensnet.getConnection()) {
      for (String cmd : SQL_REFRESH) {
        try (PreparedStatement ps = conn.prepareStatement(cmd)) {
          final long started = System.currentTimeMillis();
          ps.executeUpdate();
          // Integer division drops fractions, so a run of 2500 ms is logged as 2 sec.
          LOG.log(Level.INFO, cmd + " finishes in {0}sec", (System.currentTimeMillis() - started) / 1000);
        }
      }
    } catch (SQLException ex) {
      LOG.log(Level.WARNING, "refresh view failed with {0}", ex);
    }
    RefreshMaterializedView2.refreshView(sensnet);
  }

  /**
   * the handleTimer method implementation executes the task the timer was created for.
   *
   * @param timer
   */
  @Timeout
  public void handleTimer(Timer timer) {
    LOG.log(Level.INFO, "handleTimer: {0}", timer.getInfo());
    // A tick that arrives while a refresh is still running is skipped rather than queued.
    if (refreshViewRunning.compareAndSet(false, true)) {
      try {
        refreshView(this.sensnet);
      } catch (Throwable anything) {
        LOG.log(Level.WARNING, "refresh failed with {0}", anything);
      } finally {
        // The flag is reset even after an error, because otherwise every later tick would be
        // skipped.
        refreshViewRunning.set(false);
      }
    } else {
      LOG.log(Level.WARNING, "refreshViewRunning is still running");
    }
  }
}
