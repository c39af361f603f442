/*
 * Exposes a JAX-RS REST API under the path api for sensor-network data. It covers ticket-based
 * login and logout, per-user listings of resources, sensors, units and measurements, collated time
 * series, accounting records and bulk exports. Login builds a LoginSession from the user's
 * credentials and roles and stores it through ejbLogin. Every ticketed endpoint then calls check
 * first, which looks the ticket up, turns away invalid sessions and writes a valid session back
 * after fixValidity. After a successful query most endpoints add a usage entry through
 * accountingDao, keyed by the session's user id, an action name and a result count. Failures
 * inside handlers are caught as Throwable and become a null body or an error status, except the
 * argument checks of the two collated-measurement methods, which throw before their try block.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.AccountingRecord;
import cyvalio.sensnet.api.entity.MeasurementCollated;
import cyvalio.sensnet.api.entity.MeasurementCooked;
import cyvalio.sensnet.api.entity.ResourceDateRange;
import cyvalio.sensnet.api.entity.UnitInstance;
import cyvalio.sensnet.api.entity.UnitLastStats;
import cyvalio.sensnet.api.entity.db.CurrentSensorCatalogue;
import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogue;
import cyvalio.sensnet.api.entity.db.DataResource;
import cyvalio.sensnet.api.entity.db.Image;
import cyvalio.sensnet.api.entity.db.LoginSession;
import cyvalio.sensnet.api.entity.db.Question;
import cyvalio.sensnet.api.entity.db.QuestionForm;
import cyvalio.sensnet.api.entity.db.RoleTable;
import cyvalio.sensnet.api.entity.db.UserTable;
import cyvalio.sensnet.api.entity.db.Vhost;
import cyvalio.sensnet.api.entity.export.ExportBag;
import cyvalio.sensnet.api.entity.export.Senml;
import cyvalio.sensnet.api.entity.export.UnitStatisticsValue;
import cyvalio.sensnet.api.entity.mobi.ImageMobi;
import cyvalio.sensnet.api.entity.mobi.QuestionFormMobi;
import cyvalio.sensnet.api.entity.mobi.QuestionMobi;
import cyvalio.sensnet.api.session.CurrentSensorCatalogueFacade;
import cyvalio.sensnet.api.session.CurrentUnitCatalogueFacade;
import cyvalio.sensnet.api.session.DataResourceFacade;
import cyvalio.sensnet.api.session.LoginSessionFacade;
import cyvalio.sensnet.api.session.QuestionFormFacade;
import cyvalio.sensnet.api.session.UserTableFacade;
import cyvalio.sensnet.api.session.VhostFacade;
import cyvalio.sensnet.security.AccessControl;
import cyvalio.sensnet.tool.HttpUtils;
import cyvalio.sensnet.util.Conversion;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.Response.Status.FORBIDDEN;
import static javax.ws.rs.core.Response.Status.GONE;
import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

/**
 * Stateless session bean, so the container may serve each call from any pooled instance; the
 * fields hold only injected collaborators and the logger, never per-request state.
 */
@Stateless
@Path("api")
public class ApiService {

    private static final Logger LOG = Logger.getLogger(ApiService.class.getName());

    /**
     * Query helper for the per-user statistics, date ranges, latest and ranged measurements, and
     * both collated query families.
     */
    @Inject
    ApiDao dao;
    /**
     * Source of bulk export data, queried by the session's username rather than its user id.
     */
    @Inject
    ExportDao exportDao;
    /**
     * Usage log that most endpoints append to after a successful query and that getAccounting
     * reads back for a time range.
     */
    @Inject
    AccountingDao accountingDao;

    /**
     * Stores and finds LoginSession rows; check and logout both look sessions up by token here and
     * save changes with edit.
     */
    @EJB
    private LoginSessionFacade ejbLogin;
    @EJB
    private VhostFacade ejbVhost;
    @EJB
    private DataResourceFacade ejbDataResource;
    @EJB
    private CurrentUnitCatalogueFacade ejbCurrentUnitCatalogue;
    @EJB
    private CurrentSensorCatalogueFacade ejbCurrentSensorCatalogue;
    @EJB
    private QuestionFormFacade ejbQuestionForm;
    /**
     * Resolves a username plus an already encoded password to a UserTable inside create.
     */
    @EJB
    private UserTableFacade ejbUser;
    /**
     * Firmware downloads are handed straight to this service, and that endpoint takes no ticket.
     */
    @EJB
    private AdminFirmwareService adminFirmwareService;

    /**
     * Passes the optional query values o (chunk offset) and l (chunk length) and the path serial
     * number on unchanged; o and l are Integer objects, so they arrive as null when absent.
     */
    @GET
    @Path("firmware/{serial_num}")
    public Response getFirmware(
            @QueryParam("o") Integer chunk_offset,
            @QueryParam("l") Integer chunk_length,
            @PathParam("serial_num") BigInteger serialNum)
            throws IOException, ClassNotFoundException {
        return adminFirmwareService.getFirmware(chunk_offset, chunk_length, serialNum);
    }

    @POST
    @Path("{ticket}/question")
    @Consumes({"application/xml", "application/json"})
    public Response addQuestionForm(@Context HttpServletRequest requestContext, @PathParam("ticket") String ticket,
                                    QuestionFormMobi qFormMobi) {
        LOG.log(Level.INFO, "{0} posted question {1}", new Object[]{ticket, qFormMobi});
        try {
            // A null session covers an unknown token, an invalid session and a failed lookup
            // alike, because check returns null in all three cases.
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return Response.status(NOT_FOUND).build();
            }
            // Only sessions that AccessControl treats as mobile may submit forms; any other valid
            // session gets 403.
            if (!AccessControl.isMobile(session)) {
                LOG.log(Level.WARNING, "illegal addQuestionForm {0} with {1}", new Object[]{qFormMobi, session});
                return Response.status(FORBIDDEN).build();
            }

            // The mobile DTO is copied field by field into a new entity; readAt and receivedAt are
            // longs passed to new Date(long), which reads them as milliseconds since the epoch.
            QuestionForm qForm = new QuestionForm();
            qForm.setId(qFormMobi.getId());
            qForm.setIdUnit(qFormMobi.getIdUnit());
            qForm.setReadAt(new Date(qFormMobi.getReadAt()));
            qForm.setReceivedAt(new Date(qFormMobi.getReceivedAt()));
            qForm.setGpsX(qFormMobi.getGpsX());
            qForm.setGpsY(qFormMobi.getGpsY());
            qForm.setNote(qFormMobi.getNote());

            ArrayList<Question> questionList = new ArrayList<>();
            // Each question gets a back-reference to its form so both sides of the relation agree
            // before create; a null question collection would throw here and end in the 500
            // branch.
            for (QuestionMobi qm : qFormMobi.getQuestionCollection()) {
                Question q = new Question();
                q.setQuestionform(qForm);
                q.setId(qm.getId());
                q.setChecked(qm.getChecked());
                q.setQuestionCode(qm.getQuestionCode());

                // The image is optional, and a question whose DTO has none carries no Image
                // entity.
                ImageMobi im = qm.getImage();
                if (im != null) {
                    Image i = new Image();
                    i.setId(im.getId());
                    i.setMimetype(im.getMimetype());
                    i.setFilesize(im.getFilesize());
                    i.setContent(im.getContent());
                    q.setImage(i);
                }
                questionList.add(q);
            }
            qForm.setQuestionCollection(questionList);
            // flush forces the insert to run now, inside this try, so a database error is caught
            // below and answered with 500 rather than surfacing later at container commit.
            ejbQuestionForm.create(qForm);
            ejbQuestionForm.flush();
            LOG.log(Level.INFO, "addQuestionForm newId={0}", qForm.getId());

            // Accounting counts questions, not forms: one form holding three questions adds 3
            // under question.
            accountingDao.add(session.getIdUser(), "question", questionList.size(),
                    HttpUtils.remoteViaAddresses(requestContext));
            // The Location value is a relative URI made of just the form id, for example id 42
            // gives 42.
            return Response.created(new URI(Long.toString(qForm.getId()))).build();
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed {0}", ticket);
            return Response.serverError().build();
        }
    }

    /**
     * Public lookup that needs no ticket. It returns the virtual host for a domain, or null when
     * none matches or the lookup throws; JAX-RS answers a null return with 204 No Content.
     */
    @GET
    @Path("vhost/{domain}")
    @Produces({"application/xml", "application/json"})
    public Vhost getVhost(@PathParam("domain") String domain) {
        try {
            Vhost vhost = ejbVhost.findVhostByDomain(domain);
            if (vhost != null) {
                return vhost;
            }
            LOG.log(Level.WARNING, "look-up failed {0}", domain);
        } catch (Throwable th) {
            LOG.log(Level.WARNING, domain, th);
        }
        return null;
    }

    /**
     * Lists the data resources for the session's user and records their count under resources. A
     * bad ticket and any exception both return null, which goes out as 204 No Content.
     */
    @GET
    @Path("{ticket}/resources")
    @Produces({"application/xml", "application/json"})
    public List<DataResource> getResources(@Context HttpServletRequest requestContext, @PathParam("ticket") String ticket) {
        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return null;
            }
            List<DataResource> result = ejbDataResource.findAll(session.getIdUser());
            accountingDao.add(session.getIdUser(), "resources", result.size(),
                    HttpUtils.remoteViaAddresses(requestContext));
            return result;
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed {0}", ticket);
        }
        return null;
    }

    /**
     * Per-unit last communication statistics for the session's user from dao, accounted under
     * comstat, with the same null-on-failure contract as getResources.
     */
    @GET
    @Path("{ticket}/comstat")
    @Produces({"application/xml", "application/json"})
    public List<UnitLastStats> getCommunicationStatistics(@Context HttpServletRequest requestContext, @PathParam("ticket") String ticket) {
        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return null;
            }
            List<UnitLastStats> result = dao.getUnitLastStats(session.getIdUser());
            accountingDao.add(session.getIdUser(), "comstat", result.size(),
                    HttpUtils.remoteViaAddresses(requestContext));
            return result;
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed {0}", ticket);
        }
        return null;
    }

    /**
     * Current sensor catalogue for the user, accounted under sensors; failures and bad tickets
     * return null.
     */
    @GET
    @Path("{ticket}/sensors")
    @Produces({"application/xml", "application/json"})
    public List<CurrentSensorCatalogue> getSensors(@Context HttpServletRequest requestContext, @PathParam("ticket") String ticket) {
        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return null;
            }
            List<CurrentSensorCatalogue> result = ejbCurrentSensorCatalogue.findAll(session.getIdUser());
            accountingDao.add(session.getIdUser(), "sensors", result.size(),
                    HttpUtils.remoteViaAddresses(requestContext));
            return result;
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed {0}", ticket);
        }
        return null;
    }

    /**
     * Each catalogue row goes through DataConversion.translate into a fresh UnitInstance, so the
     * response carries that type rather than the database entity.
     */
    @GET
    @Path("{ticket}/units")
    @Produces({"application/xml", "application/json"})
    public List<UnitInstance> getUnits(@Context HttpServletRequest requestContext, @PathParam("ticket") String ticket) {
        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return null;
            }
            List<UnitInstance> result = new ArrayList<>();
            for (CurrentUnitCatalogue cuc : ejbCurrentUnitCatalogue.findAll(session.getIdUser())) {
                result.add(DataConversion.translate(cuc, new UnitInstance()));
            }
            // requestContext is null when this method is called directly rather than through an
            // HTTP request; accounting then records websocket as the origin instead of reading
            // addresses from a request.
            if (requestContext == null) {
                accountingDao.add(session.getIdUser(), "units", result.size(), "websocket");
            } else {
                accountingDao.add(session.getIdUser(), "units", result.size(),
                        HttpUtils.remoteViaAddresses(requestContext));
            }
            return result;
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed {0}", ticket);
        }
        return null;
    }

    /**
     * Per-resource date ranges for the user from dao, accounted under intervals; failures return
     * null.
     */
    @GET
    @Path("{ticket}/intervals")
    @Produces({"application/xml", "application/json"})
    public List<ResourceDateRange> getResourceDateRange(@Context HttpServletRequest requestContext, @PathParam("ticket") String ticket) {
        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return null;
            }
            List<ResourceDateRange> result = dao.getResourceDateRange(session.getIdUser());
            accountingDao.add(session.getIdUser(), "intervals", result.size(),
                    HttpUtils.remoteViaAddresses(requestContext));
            return result;
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed {0}", ticket);
        }
        return null;
    }

    /**
     * Latest measurements for the user, accounted under last; unlike its siblings, this handler
     * also logs the caught exception, not just the ticket.
     */
    @GET
    @Path("{ticket}/last")
    @Produces({"application/xml", "application/json"})
    public List<MeasurementCooked> getLastMeasurement(@Context HttpServletRequest requestContext, @PathParam("ticket") String ticket) {
        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return null;
            }
            List<MeasurementCooked> result = dao.getLastMeasurement(session.getIdUser());
            accountingDao.add(session.getIdUser(), "last", result.size(),
                    HttpUtils.remoteViaAddresses(requestContext));
            return result;
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed " + ticket, th);
        }
        return null;
    }

    /**
     * Missing fromGmt or toGmt values bind to 0 because the parameters are primitive longs, which
     * puts that end of the range at the epoch.
     */
    @GET
    @Path("{ticket}/accounting")
    @Produces({"application/xml", "application/json"})
    public Response getAccounting(@PathParam("ticket") String ticket, @QueryParam("fromGmt") long fromGmt,
                                  @QueryParam("toGmt") long toGmt) {
        try {
            // An invalid ticket answers 410 Gone here, while the list endpoints above send an
            // empty body instead.
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return Response.status(GONE).build();
            }
            // Super-admins read every user's records in the range, everyone else only their own.
            // Seconds become milliseconds for Timestamp, so fromGmt 3600 gives 3600000 ms. This
            // endpoint writes no accounting entry of its own.
            List<AccountingRecord> result = AccessControl.isSuperAdmin(session)
                    ? accountingDao.getRecords(new Timestamp(1000L * fromGmt), new Timestamp(1000L * toGmt))
                    : accountingDao.getRecords(session.getIdUser(), new Timestamp(1000L * fromGmt),
                    new Timestamp(1000L * toGmt));
            // Wrapping in AccountingEntity keeps List<AccountingRecord> as the declared entity
            // type for the message body writer.
            return Response.ok(new AccountingEntity(result)).build();
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed {0}", ticket);
        }
        return Response.status(INTERNAL_SERVER_ERROR).build();
    }

    /**
     * Measurements of one resource on one unit between fromGmt and toGmt, given in seconds. The
     * unit id binds to a short, so a path value outside the short range fails parameter conversion
     * before this method runs.
     */
    @GET
    @Path("{ticket}/unit/{unit}/{resource}")
    @Produces({"application/xml", "application/json"})
    public List<MeasurementCooked> getUnitMeasurement(@Context HttpServletRequest requestContext, @PathParam("ticket") String ticket,
                                                      @PathParam("unit") short idUnit,
                                                      @PathParam("resource") int idResource,
                                                      @QueryParam("fromGmt") long fromGmt,
                                                      @QueryParam("toGmt") long toGmt) {
        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return null;
            }
            List<MeasurementCooked> result = dao.getUnitMeasurement(session.getIdUser(), idUnit, idResource,
                    new Timestamp(1000L * fromGmt), new Timestamp(1000L * toGmt));
            accountingDao.add(session.getIdUser(), "unit", result.size(),
                    HttpUtils.remoteViaAddresses(requestContext));
            return result;
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed {0}", ticket);
        }
        return null;
    }

    /**
     * Latest-count variant. The requested count is capped at 10, so 25 asks for 10 while 3 stays
     * 3; a negative count is passed on unchanged.
     */
    @GET
    @Path("{ticket}/unit/{unit}/{resource}/{count}")
    @Produces({"application/xml", "application/json"})
    public List<MeasurementCooked> getUnitMeasurement(@Context HttpServletRequest requestContext, @PathParam("ticket") String ticket,
                                                      @PathParam("unit") short idUnit,
                                                      @PathParam("resource") int idResource,
                                                      @PathParam("count") int count) {
        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return null;
            }
            List<MeasurementCooked> result = dao.getUnitMeasurement(session.getIdUser(), idUnit, idResource,
                    Math.min(count, 10));
            accountingDao.add(session.getIdUser(), "unit", result.size(),
                    HttpUtils.remoteViaAddresses(requestContext));
            return result;
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed {0}", ticket);
        }
        return null;
    }

    @GET
    @Path("{ticket}/unit/{unit}/{resource}/collated/{slotSize}")
    @Produces({"application/xml", "application/json"})
    public List<MeasurementCollated> getMeasurementCollated(@Context HttpServletRequest requestContext, @PathParam("ticket") String ticket,
                                                            @PathParam("unit") int idUnit,
                                                            @PathParam("resource") int idResource,
                                                            @PathParam("slotSize") int slotSize,
                                                            @QueryParam("fromGmt") long fromGmt,
                                                            @QueryParam("toGmt") long toGmt) {
        // Slot sizes below 1800 s are refused unless they are 1 or less, which selects
        // getMeasurementCollated0 and limits the window to 86400 s. Slot 900 throws; slot 0 with a
        // 7200 s window passes; slot 1 with a 172800 s window throws; slot 3600 passes with any
        // window. These exceptions leave the method instead of becoming null.
        if (slotSize < 30 * 60) {
            if (slotSize > 1) {
                throw new IllegalArgumentException("slotSize=" + slotSize + "<1800");
            } else {
                if (Math.abs(toGmt - fromGmt) > 24 * 60 * 60) {
                    throw new IllegalArgumentException("length>1d");
                }
            }
        }

        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return null;
            }
            // The same 1800 s threshold picks the DAO call: below it getMeasurementCollated0,
            // which takes no slot size, otherwise getMeasurementCollated with slotSize passed
            // through.
            List<MeasurementCollated> result = slotSize < 30 * 60 ?
                    dao.getMeasurementCollated0(
                            session.getIdUser(), idUnit, idResource,
                            new Timestamp(1000L * fromGmt), new Timestamp(1000L * toGmt))
                    : dao.getMeasurementCollated(
                            session.getIdUser(), idUnit, idResource, slotSize,
                            new Timestamp(1000L * fromGmt), new Timestamp(1000L * toGmt));
            // Accounted under unit/res/collated with the number of collated rows returned.
            accountingDao.add(session.getIdUser(), "unit/res/collated", result.size(),
                    HttpUtils.remoteViaAddresses(requestContext));
            return result;
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed {0}", ticket);
            LOG.log(Level.WARNING, "query failed", th);
        }
        return null;
    }

    /**
     * Same rules and flow as the per-resource variant above, but without a resource id: the DAO
     * overloads omit idResource and accounting uses unit/collated.
     */
    @GET
    @Path("{ticket}/unit/{unit}/collated/{slotSize}")
    @Produces({"application/xml", "application/json"})
    public List<MeasurementCollated> getMeasurementCollated(@Context HttpServletRequest requestContext, @PathParam("ticket") String ticket,
                                                            @PathParam("unit") int idUnit,
                                                            @PathParam("slotSize") int slotSize,
                                                            @QueryParam("fromGmt") long fromGmt,
                                                            @QueryParam("toGmt") long toGmt) {
        // Identical guard: slot sizes from 2 to 1799 throw, and 1 or less limits the window to one
        // day.
        if (slotSize < 30 * 60) {
            if (slotSize > 1) {
                throw new IllegalArgumentException("slotSize=" + slotSize + "<1800");
            } else {
                if (Math.abs(toGmt - fromGmt) > 24 * 60 * 60) {
                    throw new IllegalArgumentException("length>1d");
                }
            }
        }

        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return null;
            }
            // Below 1800 s the overload without slot size is used, otherwise the slotted one,
            // mirroring the per-resource method.
            List<MeasurementCollated> result = slotSize < 30 * 60 ?
                    dao.getMeasurementCollated0(
                            session.getIdUser(), idUnit,
                            new Timestamp(1000L * fromGmt), new Timestamp(1000L * toGmt))
                    : dao.getMeasurementCollated(
                            session.getIdUser(), idUnit, slotSize,
                            new Timestamp(1000L * fromGmt), new Timestamp(1000L * toGmt));
            accountingDao.add(session.getIdUser(), "unit/collated", result.size(),
                    HttpUtils.remoteViaAddresses(requestContext));
            return result;
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed {0}", ticket);
            LOG.log(Level.WARNING, "query failed", th);
        }
        return null;
    }

    /**
     * Bulk export of measurements together with their resources, sensors and units between from
     * and to, open only to sessions that AccessControl accepts as super, admin or analytics.
     */
    @GET
    @Path("export/{ticket}/{from}/{to}")
    @Produces({"application/xml", "application/json"})
    public Response findRange(@Context HttpServletRequest requestContext,
                              @PathParam("ticket") String ticket,
                              @PathParam("from") Integer from,
                              @PathParam("to") Integer to)
            throws SQLException, NoSuchAlgorithmException {
        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                // An invalid ticket gives 410 Gone and a valid session without the needed role
                // gives 403, so clients can tell the two apart.
                return Response.status(GONE).build();
            }
            if (!AccessControl.isSuperOrAdminOrAnalytics(session)) {
                LOG.log(Level.WARNING, "illegal findRange {0}", session);
                return Response.status(FORBIDDEN).build();
            }

            String viaAddresses = HttpUtils.remoteViaAddresses(requestContext);
            // The attempt is counted once under export before the query, so it is recorded even
            // when getMeasures fails; the four per-collection counts follow only on success.
            accountingDao.add(session.getIdUser(), "export", 1, viaAddresses);
            ExportBag bag = exportDao.getMeasures(session.getUsername(), from, to);
            accountingDao.add(session.getIdUser(), "export@measurement", bag.getMeasurement().size(), viaAddresses);
            accountingDao.add(session.getIdUser(), "export@resource", bag.getResource().size(), viaAddresses);
            accountingDao.add(session.getIdUser(), "export@sensor", bag.getSensor().size(), viaAddresses);
            accountingDao.add(session.getIdUser(), "export@unit", bag.getUnit().size(), viaAddresses);

            return Response.ok(bag).build();
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed " + ticket, th);
        }
        return Response.serverError().build();
    }

    /**
     * Per-unit statistics export for the same roles as findRange, with from and to bound as Long
     * values rather than Integer.
     */
    @GET
    @Path("export/stats/{ticket}/{from}/{to}")
    @Produces({"application/xml", "application/json"})
    public Response getStatistics(@Context HttpServletRequest requestContext,
                                  @PathParam("ticket") String ticket,
                                  @PathParam("from") Long from,
                                  @PathParam("to") Long to)
            throws SQLException, NoSuchAlgorithmException {
        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return Response.status(GONE).build();
            }
            if (!AccessControl.isSuperOrAdminOrAnalytics(session)) {
                LOG.log(Level.WARNING, "illegal findRange {0}", session);
                return Response.status(FORBIDDEN).build();
            }

            List<UnitStatisticsValue> result = exportDao.getStatistics(session.getUsername(), from, to);
            accountingDao.add(session.getIdUser(), "export/stats", result.size(),
                    HttpUtils.remoteViaAddresses(requestContext));
            // UnitStatisticsEntity keeps List<UnitStatisticsValue> as the declared type for
            // serialization.
            return Response.ok(new UnitStatisticsEntity(result)).build();
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed " + ticket, th);
        }
        return Response.serverError().build();
    }

    /**
     * SenML-shaped export for the same roles; accounting counts the entries returned by getE().
     */
    @GET
    @Path("export/senml/{ticket}/{from}/{to}")
    @Produces({"application/xml", "application/json"})
    public Response findRangeSenml(@Context HttpServletRequest requestContext,
                                   @PathParam("ticket") String ticket,
                                   @PathParam("from") Integer from,
                                   @PathParam("to") Integer to) throws SQLException, NoSuchAlgorithmException {
        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return Response.status(GONE).build();
            }
            if (!AccessControl.isSuperOrAdminOrAnalytics(session)) {
                LOG.log(Level.WARNING, "illegal findRange {0}", session);
                return Response.status(FORBIDDEN).build();
            }

            Senml result = exportDao.getMeasuresSenml(session.getUsername(), from, to);
            accountingDao.add(session.getIdUser(), "export/senml", result.getE().size(),
                    HttpUtils.remoteViaAddresses(requestContext));
            return Response.ok(result).build();
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed " + ticket, th);
        }
        return Response.serverError().build();
    }

    /**
     * Returns the measure count for the session's username; accounting adds 1 under export/count
     * before the count query runs, so failed counts are recorded too.
     */
    @GET
    @Path("export/count/{ticket}")
    @Produces({"application/xml", "application/json"})
    public Response count(@Context HttpServletRequest requestContext, @PathParam("ticket") String ticket)
            throws SQLException, NoSuchAlgorithmException {
        try {
            LoginSession session = check(ticket);
            if (session == null) {
                LOG.log(Level.SEVERE, "invalid ticket {0}", ticket);
                return Response.status(GONE).build();
            }
            if (!AccessControl.isSuperOrAdminOrAnalytics(session)) {
                LOG.log(Level.WARNING, "illegal findRange {0}", session);
                return Response.status(FORBIDDEN).build();
            }

            accountingDao.add(session.getIdUser(), "export/count", 1,
                    HttpUtils.remoteViaAddresses(requestContext));
            return Response.ok(exportDao.countMeasures(session.getUsername())).build();
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "something failed " + ticket, th);
        }
        return Response.serverError().build();
    }

    /**
     * Builds and stores a session for valid credentials; the password must already be encoded, as
     * both login methods do. Invalid credentials throw IllegalArgumentException, so this never
     * returns null.
     */
    private LoginSession create(HttpServletRequest req, String username, String password, String note)
            throws SQLException {
        // Origin tag for logs and the session note: the remote address and HTTP method joined by a
        // space, or unknown when there is no request.
        String remote = req == null ? "unknown" : req.getRemoteAddr() + ' ' + req.getMethod();
        LOG.log(Level.INFO, "login-create {0}:{1}/{2} from {3}", new Object[]{username, "*****", note, remote});
        UserTable user = ejbUser.findIdentity(username, password);
        if (user == null) {
            LOG.log(Level.WARNING, "invalid login {0}:{1}/{2} from {3}",
                    new Object[]{username, "*****", note, remote});
            throw new IllegalArgumentException("invalid credentials");
        }
        // Role names are copied into an array in the collection's iteration order; an empty role
        // collection gives an empty array.
        Collection<RoleTable> roles = user.getRoleTableCollection();
        String[] roleStr = new String[roles.size()];
        int i = 0;
        Iterator<RoleTable> iRoles = roles.iterator();
        while (iRoles.hasNext()) {
            roleStr[i] = iRoles.next().getName();
            LOG.log(Level.FINE, "role {0} detected", roleStr[i]);
            i++;
        }

        // The session keeps the user id, username, role names and a note shaped as [origin] note,
        // for example [unknown] tablet when no request was present.
        LoginSession l = new LoginSession(user.getIdUser(), user.getUsername(), roleStr, '[' + remote + "] " + note);
        ejbLogin.create(l);
        LOG.log(Level.INFO, "new session {0}", l);
        return l;
    }

    /**
     * Form login with fields u, p and n. The password is encoded together with the username by
     * Conversion.encodePassword before lookup, so the raw value never reaches create; bad
     * credentials surface as the exception from create, not as an empty session.
     */
    @POST
    @Path("login")
    @Produces({"application/xml", "application/json"})
    public LoginSession login(@Context HttpServletRequest req,
                              @FormParam("u") String username,
                              @FormParam("p") String password,
                              @FormParam("n") String note)
            throws SQLException, NoSuchAlgorithmException {
        LoginSession session = create(req, username, Conversion.encodePassword(username, password), note);
        return session == null ? new LoginSession() : session;
    }

    /**
     * Same flow as login, but the username, password and note are taken from path segments.
     */
    @GET
    @Path("login/{u}/{p}/{n}")
    @Produces({"application/xml", "application/json"})
    public LoginSession login2(@Context HttpServletRequest req,
                               @PathParam("u") String username,
                               @PathParam("p") String password,
                               @PathParam("n") String note)
            throws SQLException, NoSuchAlgorithmException {
        LoginSession session = create(req, username, Conversion.encodePassword(username, password), note);
        return session == null ? new LoginSession() : session;
    }

    /**
     * Validates a ticket and is also exposed as GET api/{token}. It returns null for an unknown
     * token, an invalid session or any exception; a valid session gets fixValidity and is saved
     * with edit, so every successful check writes to the database.
     */
    @GET
    @Path("{token}")
    @Produces({"application/xml", "application/json"})
    public LoginSession check(@PathParam("token") String token) {
        try {
            LoginSession l = ejbLogin.findLoginByToken(token);
            if (l == null) {
                LOG.log(Level.WARNING, "check failed {0}", token);
                return null;
            }
            // Invalid sessions return null without logging and without being written back.
            if (!l.isValid()) {
                return null;
            }

            l.fixValidity();
            ejbLogin.edit(l);
            return l;
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "session missing {0}", token);
            return null;
        }
    }

    /**
     * Ends a session: 404 for an unknown token, 200 with the session after setDestroyed is saved,
     * 410 Gone when it was already invalid, and 500 when the lookup or the save throws.
     */
    @DELETE
    @Path("{token}")
    @Produces({"application/xml", "application/json"})
    public Response logout(@PathParam("token") String token) {
        LOG.log(Level.INFO, "logout {0}", token);
        try {
            LoginSession l = ejbLogin.findLoginByToken(token);
            if (l == null) {
                LOG.log(Level.WARNING, "logout failed {0}", token);
                return Response.status(Response.Status.NOT_FOUND).build();
            }
            if (l.isValid()) {
                l.setDestroyed();
                ejbLogin.edit(l);
                return Response.ok().entity(l).build();
            } else {
                return Response.status(GONE).build();
            }
        } catch (Throwable th) {
            LOG.log(Level.WARNING, "session missing {0}", token);
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    // Wrappers keeping the generic list type for response serialization

    private static class UnitStatisticsEntity extends GenericEntity<List<UnitStatisticsValue>> {

        /**
         * The protected GenericEntity constructor reads the type argument from this subclass's
         * declared superclass, so the writer sees List<UnitStatisticsValue> rather than a raw
         * List.
         */
        public UnitStatisticsEntity(List<UnitStatisticsValue> entity) {
            super(entity);
        }
    }

    /**
     * Same mechanism for the accounting records returned by getAccounting.
     */
    private static class AccountingEntity extends GenericEntity<List<AccountingRecord>> {

        /**
         * Passes the list to GenericEntity, which takes its generic type from this subclass's
         * declaration.
         */
        public AccountingEntity(List<AccountingRecord> entity) {
            super(entity);
        }
    }

}
