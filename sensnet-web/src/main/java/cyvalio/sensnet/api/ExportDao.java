/*
 * Reads a user's sensor measurements over JDBC and exports them in four shapes: a SenML pack, a
 * bag of measurement, sensor, resource and unit records, the range of visible measurement ids, or
 * per-unit counts in a time window. All queries share one join that limits measurements to units
 * and data resources reachable through the user's roles, selected by username. The id range from
 * countMeasures gives bounds that the two id-windowed exports accept, at most 10000 apart. Each
 * method opens and closes its own connection from the injected data source.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.export.DataResourceExport;
import cyvalio.sensnet.api.entity.export.E;
import cyvalio.sensnet.api.entity.export.ExportBag;
import cyvalio.sensnet.api.entity.export.MeasurementExport;
import cyvalio.sensnet.api.entity.export.ObjectFactory;
import cyvalio.sensnet.api.entity.export.Range;
import cyvalio.sensnet.api.entity.export.Senml;
import cyvalio.sensnet.api.entity.export.SensorExport;
import cyvalio.sensnet.api.entity.export.UnitExport;
import cyvalio.sensnet.api.entity.export.UnitStatisticsValue;

import java.math.BigDecimal;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Named;
import javax.sql.DataSource;

/**
 * Measurement export data access object
 */
@Named
@RequestScoped
public class ExportDao {

	/**
	 * Container-injected pool for the application's sensnet database.
	 */
	@Resource(lookup = "java:app/jdbc/sensnet")
	private DataSource sensnet;

	private static final Logger LOG = Logger.getLogger(ExportDao.class.getName());

	// measurements visible to the user through both its resource roles and its unit roles
	static final String GET_RAW_MEASURES_MAIN
		= "  from user_table u join role_user rs on u.id_user=rs.id_user"
		+ "       "
		+ "join role_resource rr on rs.role=rr.role"
		+ "       "
		+ "join role_user rs2 on u.id_user=rs2.id_user"
		+ "\t"
		+ "join role_unit ru on rs2.role=ru.role"
		+ "\t"
		+ "join current_unit_catalogue cuc on ru.id_unit=cuc.id_unit"
		+ "\t"
		+ "join current_unit_status cus on ru.id_unit=cus.id_unit"
		+ "\t"
		+ "join current_sensor_status css on cuc.id_unit=css.id_unit"
		+ "\t"
		+ "join current_sensor_catalogue csc on css.id_sensor=csc.id_sensor"
		+ "\t"
		+ "join data_resource dr on csc.resource=dr.id_resource and dr.id_resource=rr.id_resource"
		+ "\t"
		+ "join measurement m on m.id_unit=css.id_unit and m.id_sensor=css.id_sensor  "
		+ "where u.username=?";
	/**
	 * With no visible rows both aggregates are null; the username is the only parameter.
	 */
	static final String COUNT_MEASURES = "SELECT min(m.id),max(m.id)"
		+ GET_RAW_MEASURES_MAIN;
	/**
	 * distinct on (m.id) keeps one row per measurement, since the two role_user joins can repeat a
	 * measurement once per matching role pair; PostgreSQL requires ORDER BY to start with m.id for
	 * this. Row coordinates fall back to the unit's status coordinates when the measurement has
	 * none. The database function raw4value turns the raw value into calc_value using the sensor's
	 * base and scale. Parameters are username, then inclusive lower and upper id.
	 */
	static final String GET_MEASURES = "SELECT distinct on (m.id) csc.id_sensor,dr.id_resource,units,read_at,id,cuc.id_unit, "
		+ " dr.description as res_description,csc.resource as resource, csc.description as sen_description, cuc.description as unit_description, "
		+ " cus.gps_x as unit_gps_x, cus.gps_y as unit_gps_y, "
		+ " COALESCE(m.gps_x,cus.gps_x) as col_gps_x,COALESCE(m.gps_y,cus.gps_y) as col_gps_y, "
		+ " raw4value(m.id_sensor,m.value,css.base,css.scale) as calc_value"
		+ GET_RAW_MEASURES_MAIN
		+ " AND m.id>=? AND m.id<=? ORDER BY m.id";

	/**
	 * Counting distinct ids keeps repeated join rows from inflating the per-unit totals; the
	 * read_at bounds are inclusive.
	 */
	static final String GET_STATISTICS = "SELECT distinct m.id_unit, COUNT(distinct m.id)" + GET_RAW_MEASURES_MAIN
		+ " AND m.read_at>=? AND m.read_at<=? GROUP BY m.id_unit";

	/**
	 * Callers must pass wasNull straight after the matching getter, because the result set tracks
	 * only the last column read.
	 */
	private void setN(E item, String val, boolean wasNull) {
		if (wasNull) {
			item.setN(null);
		} else {
			item.setN(val);
		}
	}

	private void setU(E item, String val, boolean wasNull) {
		if (wasNull) {
			item.setU(null);
		} else {
			item.setU(val);
		}
	}

	/**
	 * Returns a SenML pack named after the user for ids from to to inclusive. Negative starts,
	 * reversed bounds and spans with to - from above 10000 are rejected, so at most 10001 ids are
	 * covered. Base time stays null when no row matches.
	 */
	public Senml getMeasuresSenml(String username, int from, int to) throws SQLException, NoSuchAlgorithmException {
		if (from > to || from < 0 || to - from > 10000) {
			throw new IllegalArgumentException();
		}

		// -1 marks that no row has been read yet.
		long base_time = -1;

		Senml output = new ObjectFactory().createSenml();     //SenML
		output.setBn(username);
		output.setBt(null);
		output.setBu(null);
		output.setVer(1);

		try (Connection conn = sensnet.getConnection();
			PreparedStatement stmt = conn.prepareStatement(GET_MEASURES)) {

			stmt.setString(1, username);
			stmt.setLong(2, from);
			stmt.setLong(3, to);
			LOG.log(Level.INFO, "getMeasuresSenml {0}", stmt);
			try (ResultSet rs = stmt.executeQuery()) {

				while (rs.next()) {

					E item = new E();
					// The name joins sensor id and resource id, so sensor 3 with resource 12 gives
					// 3.12.
					setN(item, rs.getShort("id_sensor") + "." + rs.getInt("id_resource"), false);
					setU(item, rs.getString("units"), rs.wasNull());
					// The float is widened exactly, so the BigDecimal carries the float's full
					// binary expansion rather than a short decimal.
					item.setV(new BigDecimal(rs.getFloat("calc_value")));

					// times are relative to the first measurement, which becomes the base time
					long measurement_time = rs.getTimestamp("read_at").getTime() / 1000;
					// Example: a first row read at 1000 s sets bt to 1000 and t to 0, and a later
					// row at 1060 s gets t 60. Rows come in id order, so a row read earlier than
					// the first gets a negative t.
					if (base_time < 0) {
						base_time = measurement_time;
						output.setBt(base_time);
					}
					item.setT(measurement_time - base_time);
					output.getE().add(item);
				}

			}
		}

		return output;
	}

	/**
	 * Uses the same id window and checks as the SenML export, but each row adds four records to
	 * the bag: the measurement plus its sensor, resource and unit.
	 */
	public ExportBag getMeasures(String username, int from, int to) throws SQLException, NoSuchAlgorithmException {
		if (from > to || from < 0 || to - from > 10000) {
			throw new IllegalArgumentException();
		}

		ExportBag output = new ExportBag();

		try (Connection conn = sensnet.getConnection();
			PreparedStatement stmt = conn.prepareStatement(GET_MEASURES);) {

			stmt.setString(1, username);
			stmt.setLong(2, from);
			stmt.setLong(3, to);
			LOG.log(Level.INFO, "getMeasures {0}", stmt);
			// Failures while reading rows are logged and propagate, as connection and prepare
			// failures do, so no partial bag is returned.
			try {
				try (ResultSet rs = stmt.executeQuery();) {

					while (rs.next()) {

						MeasurementExport item = new MeasurementExport();
						item.setId(rs.getLong("id"));
						item.setIdSensor(rs.getShort("id_sensor"));
						item.setIdUnit(rs.getShort("id_unit"));
						item.setValue(rs.getFloat("calc_value"));
						item.setReadAt(rs.getTimestamp("read_at"));
						// For a null column getDouble returns 0, and the wasNull flag passed
						// alongside lets the setter tell that apart from a real 0.
						item.setGpsX(rs.getDouble("col_gps_x"), rs.wasNull());
						item.setGpsY(rs.getDouble("col_gps_y"), rs.wasNull());
						output.add(item);

						SensorExport sensor = new SensorExport();
						sensor.setIdSensor(rs.getShort("id_sensor"));
						sensor.setDescription(rs.getString("sen_description"), rs.wasNull());
						sensor.setResource(rs.getInt("resource"));
						output.add(sensor);

						DataResourceExport resource = new DataResourceExport();
						resource.setIdResource(rs.getInt("id_resource"));
						resource.setDescription(rs.getString("res_description"), rs.wasNull());
						resource.setUnits(rs.getString("units"));
						output.add(resource);

						UnitExport unit = new UnitExport();
						unit.setIdUnit(rs.getShort("id_unit"));
						unit.setDescription(rs.getString("unit_description"), rs.wasNull());
						unit.setGpsX(rs.getDouble("unit_gps_x"), rs.wasNull());
						unit.setGpsY(rs.getDouble("unit_gps_y"), rs.wasNull());
						output.add(unit);

					}
				}
			} catch (Throwable ex) {
				LOG.log(Level.WARNING, "item export failed", ex);
				// Rethrowing the caught Throwable compiles because the try body can throw only
				// SQLException and unchecked throwables.
				throw ex;
			}
		}

		return output;
	}

	/**
	 * Returns the lowest and highest measurement id the user can see. When nothing is visible both
	 * aggregates are null, and getLong reads them as 0, giving the range 0 to 0.
	 */
	public Range countMeasures(String username) throws SQLException, NoSuchAlgorithmException {

		try (Connection conn = sensnet.getConnection();
			PreparedStatement stmt = conn.prepareStatement(COUNT_MEASURES);
				) {

			stmt.setString(1, username);
			LOG.log(Level.INFO, "countMeasures {0}", stmt);
			try (ResultSet rs = stmt.executeQuery();) {
				if (rs.next()) {
					long result_min = rs.getLong(1);
					long result_max = rs.getLong(2);
					return new Range(result_min, result_max);
				}
				// Fallback for a driver that returns no row for the aggregate.
				return new Range(0L, 0L);
			}
		}
	}

	/**
	 * from and to are epoch seconds, inclusive. Null bounds throw on unboxing. Query failures are
	 * logged and propagate.
	 */
	List<UnitStatisticsValue> getStatistics(String username, Long from, Long to) throws SQLException {
		List<UnitStatisticsValue> output = new ArrayList<>();

		try (Connection conn = sensnet.getConnection();
			PreparedStatement stmt = conn.prepareStatement(GET_STATISTICS);) {

			stmt.setString(1, username);
			// Seconds become milliseconds, so from 5 becomes a Timestamp of 5000 ms after the
			// epoch.
			stmt.setTimestamp(2, new Timestamp(from * 1000));
			stmt.setTimestamp(3, new Timestamp(to * 1000));
			LOG.log(Level.INFO, "getStatistics {0}", stmt);
			try {
				try (ResultSet rs = stmt.executeQuery();) {

					while (rs.next()) {
						UnitStatisticsValue us = new UnitStatisticsValue();
						// Column 1 is the unit id and column 2 its count of distinct measurements.
						us.setIdUnit(rs.getShort(1));
						us.setCount(rs.getInt(2));
						output.add(us);
					}
				}
			} catch (Throwable ex) {
				LOG.log(Level.WARNING, "item stats export failed", ex);
				throw ex;
			}
		}
		return output;
	}

}
