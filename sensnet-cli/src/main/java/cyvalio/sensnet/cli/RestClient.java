/*
 * Wraps a JAX-RS client that exchanges JSON with the sensnet REST service. One Client is built per
 * instance, and the constructor derives a base WebTarget ending in api from it. Each call method
 * appends its own path segments to that base and issues one request. Most calls take a
 * LoginSessionNoJpa whose token becomes a path segment, so login or check comes first and logout,
 * which sends DELETE to the token path, ends the session. Typed reads deserialize the JSON body
 * directly, addQuestionForm and logout report success as a boolean from the status class, and
 * close releases the shared Client, so it belongs last.
 */
package cyvalio.sensnet.cli;

import cyvalio.sensnet.api.entity.AccountingRecord;
import cyvalio.sensnet.api.entity.MeasurementCollated;
import cyvalio.sensnet.api.entity.MeasurementCooked;
import cyvalio.sensnet.api.entity.ResourceDateRange;
import cyvalio.sensnet.api.entity.RoleInstance;
import cyvalio.sensnet.api.entity.UnitInstance;
import cyvalio.sensnet.api.entity.UnitLastStats;
import cyvalio.sensnet.api.entity.db.CurrentSensorCatalogueNoJpa;
import cyvalio.sensnet.api.entity.db.CurrentUnitStatusNoJpa;
import cyvalio.sensnet.api.entity.db.DataResourceNoJpa;
import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;
import cyvalio.sensnet.api.entity.db.VhostNoJpa;
import cyvalio.sensnet.api.entity.export.ExportBag;
import cyvalio.sensnet.api.entity.export.Range;
import cyvalio.sensnet.api.entity.export.UnitStatisticsValue;
import cyvalio.sensnet.api.entity.mobi.QuestionFormMobi;
import cyvalio.sensnet.util.MyMoxyJsonConfig;

import java.io.Closeable;
import java.text.MessageFormat;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Jednoduchy REST odjemce
 */
public class RestClient implements Closeable {

	/**
	 * Base target ending in api; because WebTarget is immutable, the path and queryParam calls
	 * below return new targets and never alter this shared base.
	 */
	private WebTarget webTarget;
	/**
	 * Built as the instance is created, before the constructor body runs, with MyMoxyJsonConfig
	 * registered as a provider; owned by this instance and released in close.
	 */
	private Client client = ClientBuilder.newBuilder().register(MyMoxyJsonConfig.class).build();
	private static final String BASE_URI = "https://sensnet.example/sn/rest";

	/**
	 * Vytvori klienta a nastavi adresu na REST sluzbu
	 */
	public RestClient(String baseUri) {
		// With the no-argument constructor this is the BASE_URI value with the api segment
		// appended.
		webTarget = client.target(baseUri).path("api");
	}

	public RestClient() {
		this(BASE_URI);
	}

	/**
	 * The typed get throws a WebApplicationException subclass, such as ClientErrorException for a
	 * 4xx status, instead of returning null when the server refuses; the same holds for every
	 * typed call in this class.
	 */
	public RoleInstance[] getUserRoles(LoginSessionNoJpa session, String username) throws ClientErrorException {
		return webTarget.path("cloak/user/"+session.getToken()+
				"/"+username+"/role").request(MediaType.APPLICATION_JSON).get(RoleInstance[].class);
	}

	public CurrentUnitStatusNoJpa getUnitStatus(LoginSessionNoJpa session, short id_unit) throws ClientErrorException {
		return webTarget.path("cloak/unit/"+session.getToken()+
				"/"+id_unit+"/status").request(MediaType.APPLICATION_JSON).get(CurrentUnitStatusNoJpa.class);
	}

	/**
	 * Both masks go as decimal form fields in a PUT body, e.g. set_mask 5 becomes "5" and
	 * unset_mask -1 becomes "-1"; the response body is read back as the unit status.
	 */
	public CurrentUnitStatusNoJpa updateUnitStatus(LoginSessionNoJpa session, short id_unit, int set_mask, int unset_mask) throws ClientErrorException {
		Form form = new Form();
			form.param("set_mask", Integer.toString(set_mask));
			form.param("unset_mask", Integer.toString(unset_mask));

		return webTarget.path("cloak/unit/"+session.getToken()+
				"/"+id_unit+"/status").request(MediaType.APPLICATION_JSON).put(Entity.entity(form,
				MediaType.APPLICATION_FORM_URLENCODED_TYPE), CurrentUnitStatusNoJpa.class);
	}

	/**
	 * Path is export/{token}/{from}/{to}, while count below uses export/count/{token}, putting the
	 * token after the literal segment instead.
	 */
	public ExportBag findRange(LoginSessionNoJpa session, long from, long to) throws ClientErrorException {
		WebTarget resource = webTarget;
		resource = resource.path("export");
		resource = resource.path(session.getToken()+'/'+from+'/'+to);
		return resource.request(MediaType.APPLICATION_JSON).get(ExportBag.class);
	}

	public Range count(LoginSessionNoJpa session) throws ClientErrorException {
		WebTarget resource = webTarget;
		resource = resource.path("export");
		resource = resource.path("count/"+session.getToken());
		return resource.request(MediaType.APPLICATION_JSON).get(Range.class);
	}

	public boolean addQuestionForm(LoginSessionNoJpa session, QuestionFormMobi qForm) throws ClientErrorException {
		// Try-with-resources closes the untyped Response so its connection is released; only the
		// status is read, never the body.
		try (Response response = webTarget.path(session.getToken()+"/question").request(MediaType.APPLICATION_JSON_TYPE).post(Entity.json(qForm))) {
			// Integer division keeps the status class: 201 or 204 give 2 and true, while 404 gives
			// 4 and false.
			return response.getStatus()/100==2;
		}
	}

	public MeasurementCollated[] getMeasurementCollated(LoginSessionNoJpa session, int unit, int resource, int slotSize, long fromGmt, long toGmt) throws ClientErrorException {
		// Example: unit 3, resource 7 and slotSize 60 yield {token}/unit/3/7/collated/60, with
		// fromGmt and toGmt added as query parameters rather than path segments.
		WebTarget tgt = webTarget.path(session.getToken()+"/unit/"+unit+'/'+resource+"/collated/"+slotSize);
		tgt = tgt.queryParam("fromGmt", fromGmt).queryParam("toGmt", toGmt);
		return tgt.request(MediaType.APPLICATION_JSON).get(MeasurementCollated[].class);
	}

	public UnitLastStats[] getCommunicationStatistics(LoginSessionNoJpa session) throws ClientErrorException {
		WebTarget tgt = webTarget.path(session.getToken()+"/comstat");
		return tgt.request(MediaType.APPLICATION_JSON).get(UnitLastStats[].class);
	}

	public UnitStatisticsValue[] getStatistics(LoginSessionNoJpa session, long fromGmt, long toGmt) throws ClientErrorException {
		// Unlike getAccounting and the measurement calls, the time bounds here are path segments
		// after the token, not query parameters.
		WebTarget tgt = webTarget.path("export/stats/"+session.getToken()+"/"+fromGmt+"/"+toGmt);
		return tgt.request(MediaType.APPLICATION_JSON).get(UnitStatisticsValue[].class);
	}

	public boolean logout(LoginSessionNoJpa session) throws ClientErrorException {
		// DELETE on the bare token path, the same path that check reads with GET.
		try (Response response = webTarget.path(MessageFormat.format("{0}", session.getToken())).request().delete()) {
			return response.getStatus()/100==2;
		}
	}

	public MeasurementCooked[] getLastMeasurement(LoginSessionNoJpa session) throws ClientErrorException {
		WebTarget resource = webTarget;
		resource = resource.path(MessageFormat.format("{0}/last", session.getToken()));
		return resource.request(MediaType.APPLICATION_JSON).get(MeasurementCooked[].class);
	}

	public VhostNoJpa getVhost(String domain) throws ClientErrorException {
		WebTarget resource = webTarget;
		// Only request without a session token: the domain alone forms the vhost/{domain} path, so
		// it can run before login.
		resource = resource.path(MessageFormat.format("vhost/{0}",domain));
		return resource.request(MediaType.APPLICATION_JSON).get(VhostNoJpa.class);
	}

	public DataResourceNoJpa[] getResources(LoginSessionNoJpa session) throws ClientErrorException {
		WebTarget resource = webTarget;
		resource = resource.path(MessageFormat.format("{0}/resources",session.getToken()));
		return resource.request(MediaType.APPLICATION_JSON).get(DataResourceNoJpa[].class);
	}

	public CurrentSensorCatalogueNoJpa[] getSensors(LoginSessionNoJpa session) throws ClientErrorException {
		WebTarget resource = webTarget;
		resource = resource.path(MessageFormat.format("{0}/sensors",session.getToken()));
		return resource.request(MediaType.APPLICATION_JSON).get(CurrentSensorCatalogueNoJpa[].class);
	}

	public UnitInstance[] getUnits(LoginSessionNoJpa session) throws ClientErrorException {
		WebTarget resource = webTarget;
			resource = resource.path(MessageFormat.format("{0}/units", session.getToken()));
		return resource.request(MediaType.APPLICATION_JSON).get(UnitInstance[].class);
	}

	/**
	 * GET on the bare token path; the server's view of the session is returned in place of the one
	 * passed in.
	 */
	public LoginSessionNoJpa check(LoginSessionNoJpa session) throws ClientErrorException {
		WebTarget resource = webTarget;
		resource = resource.path(MessageFormat.format("{0}", session.getToken()));
		return resource.request(MediaType.APPLICATION_JSON).get(LoginSessionNoJpa.class);
	}

	public LoginSessionNoJpa login(String username, String password, String note) throws ClientErrorException {
		Form form = new Form();
			form.param("u", username);
			form.param("p", password);
			form.param("n", note);

		// Credentials go as form fields u, p and n in a POST body; the returned session supplies
		// the token that most other methods place in their path.
		return webTarget.path("login").request(MediaType.APPLICATION_JSON_TYPE).post(Entity.entity(form,
				MediaType.APPLICATION_FORM_URLENCODED_TYPE), LoginSessionNoJpa.class);
	}

	public ResourceDateRange[] getResourceDateRange(LoginSessionNoJpa session) throws ClientErrorException {
		WebTarget resource = webTarget;
		resource = resource.path(MessageFormat.format("{0}/intervals", session.getToken()));
		return resource.request(MediaType.APPLICATION_JSON).get(ResourceDateRange[].class);
	}

	public MeasurementCooked[] getUnitMeasurement(LoginSessionNoJpa session, int unit, int resource, long fromGmt, long toGmt) throws ClientErrorException {
		// Same path as getMeasurementCollated without the collated/{slotSize} tail, returning
		// MeasurementCooked items instead of collated slots.
		WebTarget tgt = webTarget.path(session.getToken()+"/unit/"+unit+'/'+resource);
		tgt = tgt.queryParam("fromGmt", fromGmt).queryParam("toGmt", toGmt);
		return tgt.request(MediaType.APPLICATION_JSON).get(MeasurementCooked[].class);
	}

	public AccountingRecord[] getAccounting(LoginSessionNoJpa session, long fromGmt, long toGmt) throws ClientErrorException {
		WebTarget tgt = webTarget.path(MessageFormat.format("{0}/accounting",session.getToken()));
		tgt = tgt.queryParam("fromGmt", fromGmt).queryParam("toGmt", toGmt);
		return tgt.request(MediaType.APPLICATION_JSON).get(AccountingRecord[].class);
	}

	/**
	 * Prihlaseni; udaje jdou v tele formulare (POST) jako u login, heslo nikdy v ceste.
	 */
	public LoginSessionNoJpa login2(String username, String password, String note) throws ClientErrorException {
		// Delegates unchanged, so both methods send the same request and return the same session.
		return login(username, password, note);
	}

	/**
	 * Uzavre spojeni klienta.
	 */
	@Override
	public void close() {
		// Closes the Client behind every target; JAX-RS makes later requests through it throw
		// IllegalStateException, so this must be the last call.
		client.close();
	}
}
