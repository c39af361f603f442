/*
 * Writes and reads per-user accounting entries in a JDBC table through a data source the container
 * provides. add inserts one row, and the two getRecords overloads run the same joined query over a
 * time window, one narrowed to a single user, and map each row into an AccountingRecord. Every
 * call opens and closes its own connection, statement and result set with try-with-resources, so
 * no JDBC state is kept between calls.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.AccountingRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Named;
import javax.sql.DataSource;

@Named
@RequestScoped
public class AccountingDao {
    /**
     * Injected by the container from the application JNDI name; each method borrows one connection
     * from it per call.
     */
    @Resource(lookup = "java:app/jdbc/sensnet")
    private DataSource sensnet;
    private static final Logger LOG = Logger.getLogger(AccountingDao.class.getName());
    private static final String SQL_ADD = "INSERT INTO accounting (user_id,action,amount,location) VALUES (?,?,?,?)";
    /**
     * An implicit inner join, so only accounting rows whose user_id matches a user_table id come
     * back, each carrying that user's name. The window is half-open (written_at >= from and < to),
     * so two ranges that share a bound never return the same row twice. There is no ORDER BY, so
     * the database decides the row order.
     */
    private static final String SQL_LIST_USER = "SELECT ut.username, a.written_at, a.action, a.amount, a.location from accounting a, user_table ut "
                                                + " where a.user_id = ut.id_user and a.written_at >= ? and a.written_at < ?";


    /**
     * Parameters bind in the column order of SQL_ADD, and the insert names no written_at column. A
     * failing insert is logged at SEVERE and not rethrown, so the caller gets no signal of it.
     */
    public void add(int user_id, String action, int amount, String location) {
        try (Connection conn = sensnet.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(SQL_ADD)) {
                ps.setInt(1, user_id);
                ps.setString(2, action);
                ps.setInt(3, amount);
                ps.setString(4, location);
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            LOG.log(Level.SEVERE, "cannot get DB connection", ex);
        }
    }

    /**
     * The user filter is appended after the two timestamps, so placeholder 3 binds user_id. A null
     * from or to throws NullPointerException at getTime(), and SQL errors propagate to the caller.
     * An empty window gives an empty list, never null.
     */
    public List<AccountingRecord> getRecords(int user_id, Date from, Date to) throws SQLException{

        ArrayList<AccountingRecord> result = new ArrayList<>();
        try (Connection conn = sensnet.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(SQL_LIST_USER + " and a.user_id = ?")) {
                ps.setTimestamp(1, new Timestamp(from.getTime()));
                ps.setTimestamp(2, new Timestamp(to.getTime()));
                ps.setInt(3, user_id);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        AccountingRecord ar = new AccountingRecord();
                        ar.username = rs.getString(1);
                        ar.date = rs.getTimestamp(2);
                        ar.action = rs.getString(3);
                        // getInt yields 0 when the amount column is SQL NULL.
                        ar.amount = rs.getInt(4);
                        ar.location = rs.getString(5);
                        result.add(ar);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same query without the user condition, so it returns the entries of every user in the
     * window.
     */
    public List<AccountingRecord> getRecords(Date from, Date to) throws SQLException {
        ArrayList<AccountingRecord> result = new ArrayList<>();
        try (Connection conn = sensnet.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(SQL_LIST_USER)) {
                ps.setTimestamp(1, new Timestamp(from.getTime()));
                ps.setTimestamp(2, new Timestamp(to.getTime()));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        AccountingRecord ar = new AccountingRecord();
                        ar.username = rs.getString(1);
                        ar.date = rs.getTimestamp(2);
                        ar.action = rs.getString(3);
                        ar.amount = rs.getInt(4);
                        ar.location = rs.getString(5);
                        result.add(ar);
                    }
                }
            }
        }
        return result;
    }

}
