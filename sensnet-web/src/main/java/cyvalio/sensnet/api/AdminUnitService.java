/*
 * Exposes an admin REST resource for units: listing, creating, updating and deleting catalogue
 * entries, assigning roles to a unit, storing a firmware patch and changing status bits. Every
 * method requires the "root" role. Each write first loads the entity through the catalogue facade,
 * changes it in memory, then calls edit followed by flush, so database errors surface inside the
 * request rather than at commit. Entities are copied into non-JPA objects with DataConversion.move
 * before being returned. Two public methods carry no HTTP verb annotation, so they are reached
 * only as bean calls, not as resource methods.
 */
package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.RoleInstance;
import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogue;
import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogueNoJpa;
import cyvalio.sensnet.api.entity.db.CurrentUnitStatus;
import cyvalio.sensnet.api.entity.db.RoleTable;
import cyvalio.sensnet.api.session.CurrentUnitCatalogueFacade;
import cyvalio.sensnet.api.session.RoleTableFacade;
import cyvalio.sensnet.util.hexfile.DataFile;
import cyvalio.sensnet.util.hexfile.ParseException;
import cyvalio.sensnet.util.hexfile.PatchFileParser;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import static javax.ws.rs.core.Response.Status.NOT_FOUND;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Stateless bean mapped under admin/unit; the roles declared here are the ones the security
 * annotations below may refer to.
 */
@Path("admin/unit")
@Stateless
@DeclareRoles({"root", "watch"})
public class AdminUnitService {

    private static final Logger LOG = Logger.getLogger(AdminUnitService.class.getName());

    // Catalogue facade used for every unit lookup, create, edit, remove and flush in this
    // resource.
    @EJB
    private CurrentUnitCatalogueFacade ejbUnitCatalogue;

    // Looks up role rows by their name, as addRole and removeRole do before touching any unit.
    @EJB
    private RoleTableFacade ejbRoleTable;

    // Returns one RoleInstance per role linked to the unit. An unknown unit throws
    // NotFoundException, which JAX-RS turns into a 404. A null role collection returns null rather
    // than an empty array.
    @RolesAllowed("root")
    @GET
    @Path("{uid}/role")
    public RoleInstance[] getRoles(@PathParam("uid") short unitId) {
        LOG.log(Level.INFO, "getRoles unitId={0}", unitId);
        CurrentUnitCatalogue cuc = ejbUnitCatalogue.find(unitId);
        if (cuc == null) {
            LOG.log(Level.WARNING, "unitId={0} does not exist", unitId);
            throw new NotFoundException("unit does not exist");
        }
        Collection<RoleTable> list = cuc.getRoleTableCollection();
        if (list == null) {
            return null;
        }

        // The array is sized from the collection and filled in the collection's iteration order,
        // so i ends equal to list.size().
        int i = 0;
        RoleInstance[] result = new RoleInstance[list.size()];
        for (RoleTable t : list) {
            result[i++] = DataConversion.move(t);
        }
        return result;
    }

    // The role is checked before the unit, so a request naming both an unknown role and an unknown
    // unit gets the role message. The plain-text body is "add=true" when the link was made and
    // "add=false" when it already existed.
    @RolesAllowed("root")
    @POST
    @Path("{uid}/role")
    public Response addRole(@PathParam("uid") short unitId, @FormParam("role") String role) {
        LOG.log(Level.INFO, "addRole unitId={0} role={1}", new Object[]{unitId, role});
        RoleTable r = ejbRoleTable.find(role);
        if (r == null) {
            LOG.log(Level.WARNING, "role={0} is unknown, will not be assigned", role);
            return Response.status(NOT_FOUND)
                    .entity("role is unknown, define it first")
                    .build();
        }

        CurrentUnitCatalogue cuc = ejbUnitCatalogue.find(unitId);
        if (cuc == null) {
            LOG.log(Level.WARNING, "unitId={0} does not exist", unitId);
            return Response.status(NOT_FOUND).entity("unit does not exist").build();
        }
        // A role that is already assigned gives false. Only a real change is written, and the
        // response reports which case happened.
        boolean result = !cuc.getRoleTableCollection().contains(r) && cuc.getRoleTableCollection().add(r);
        if (result) {
            ejbUnitCatalogue.edit(cuc);
            ejbUnitCatalogue.flush();
        }
        return Response.ok("add=" + result).build();
    }

    // Mirrors addRole: both role and unit must exist, and the body is "remove=true" or
    // "remove=false". A role that is not linked to the unit is reported as false and nothing is
    // written.
    @RolesAllowed("root")
    @DELETE
    @Path("{uid}/role/{role}")
    public Response removeRole(@PathParam("uid") short unitId, @PathParam("role") String role) {
        LOG.log(Level.INFO, "removeRole unitId={0} role={1}", new Object[]{unitId, role});
        RoleTable r = ejbRoleTable.find(role);
        if (r == null) {
            LOG.log(Level.WARNING, "role={0} is unknown, will not be assigned", role);
            return Response.status(NOT_FOUND)
                    .entity("role is unknown, define it first")
                    .build();
        }

        CurrentUnitCatalogue cuc = ejbUnitCatalogue.find(unitId);
        if (cuc == null) {
            LOG.log(Level.WARNING, "unitId={0} does not exist", unitId);
            return Response.status(NOT_FOUND).entity("unit does not exist").build();
        }
        // The contains check short-circuits, so remove runs only for a role that is present and
        // the edit below happens only on a real change.
        boolean result = cuc.getRoleTableCollection().contains(r) && cuc.getRoleTableCollection().remove(r);
        if (result) {
            ejbUnitCatalogue.edit(cuc);
            ejbUnitCatalogue.flush();
        }
        return Response.ok("remove=" + result).build();
    }

    // The uploaded multipart file is parsed before the unit is looked up, so a malformed file
    // raises ParseException even for an unknown unit. Only a parsed file for an existing unit
    // reaches the database.
    @RolesAllowed("root")
    @PUT
    @Path("{uid}/patch")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public Response putPatch(
            @PathParam("uid") short unitId,
            @FormDataParam("file") InputStream patchFile,
            @FormDataParam("file") FormDataContentDisposition fileDetail) throws IOException, ParseException {
        LOG.log(Level.INFO, "putPatch unitId={0} file={1}", new Object[]{unitId, fileDetail});
        DataFile data = PatchFileParser.parse(patchFile);
        // defragment runs on the parsed data before toByteArray serialises it, so the stored bytes
        // come from the defragmented form.
        data.defragment();

        CurrentUnitCatalogue cuc = ejbUnitCatalogue.find(unitId);
        if (cuc == null) {
            LOG.log(Level.WARNING, "unitId={0} does not exist", unitId);
            return Response.status(NOT_FOUND).entity("unit does not exist").build();
        }
        // The new byte array replaces any patch stored earlier for this unit; patches are not
        // merged.
        cuc.setFwPatch(data.toByteArray());
        ejbUnitCatalogue.edit(cuc);
        ejbUnitCatalogue.flush();

        LOG.log(Level.INFO, "putPatch {0}", cuc);

        return Response.ok().build();
    }

    // Builds a new catalogue entity and a status entity that share the given id, then inserts them
    // together. The body is the unit id as plain text on success. A failure during create or
    // flush, such as an id already in use, is logged and answered with a bare 500.
    @RolesAllowed("root")
    @POST
    public Response addUnit(
            @FormParam("id_unit") short id,
            @FormParam("serial_num") BigInteger serialNum,
            @FormParam("cfg_value") Integer cfgValue,
            @FormParam("pin") Integer pin,
            @FormParam("gps_x") Double gpsX,
            @FormParam("gps_y") Double gpsY,
            @FormParam("to_be_deployed") Boolean to_be_deployed,
            @FormParam("description") String description,
            @FormParam("comment") String comment
    ) {
        LOG.log(Level.INFO, "addunit id={0} serial={1} cfg={2} pin={3} tbd={4} descr={5} comment={6}", new Object[]{id, serialNum, cfgValue, pin, to_be_deployed, description, comment});
        CurrentUnitCatalogue unit = new CurrentUnitCatalogue(id);
        unit.setCfgValue(cfgValue);
        unit.setPin(pin);
        unit.setSerialNum(serialNum);
        unit.setDescription(description);
        unit.setComment(comment);

        CurrentUnitStatus status = new CurrentUnitStatus(id);
        // Boolean.TRUE.equals maps a missing parameter (null) to false instead of failing on
        // unboxing.
        status.setToBeDeployed(Boolean.TRUE.equals(to_be_deployed));
        // Missing coordinates default to 0, so a unit created without gps_x and gps_y gets
        // position 0, 0.
        status.setGpsX(gpsX == null ? 0 : gpsX);
        status.setGpsY(gpsY == null ? 0 : gpsY);
        unit.setCurrentUnitStatus(status);

        // flush is inside the try so insert errors are raised, and caught, here rather than at
        // transaction commit.
        try {
            ejbUnitCatalogue.create(unit);
            ejbUnitCatalogue.flush();
            return Response.ok(unit.getIdUnit(), MediaType.TEXT_PLAIN).build();
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, "addUnit", ex);
            return Response.serverError().build();
        }
    }

    // Partial update: only parameters that are present overwrite a field. Sending only pin=1234
    // changes the pin and leaves every other column as it was, which also means no field can be
    // set back to null through this endpoint. An unknown unit is answered with status 401.
    @RolesAllowed("root")
    @PUT
    @Path("{id_unit}")
    public Response putUnit(@PathParam("id_unit") short id,
            @FormParam("serial_num") BigInteger serialNum,
            @FormParam("cfg_value") Integer cfgValue,
            @FormParam("pin") Integer pin,
            @FormParam("gps_x") Double gpsX,
            @FormParam("gps_y") Double gpsY,
            @FormParam("to_be_deployed") Boolean to_be_deployed,
            @FormParam("description") String description,
            @FormParam("comment") String comment) {
        LOG.log(Level.INFO, "putUnit id={0} serial={1} cfg={2} pin={3} tbd={4} descr={5} comment={6}", new Object[]{id, serialNum, cfgValue, pin, to_be_deployed, description, comment});
        CurrentUnitCatalogue unit = ejbUnitCatalogue.find(id);
        if (unit == null) {
            LOG.log(Level.INFO, "not found {0}", id);
            return Response.status(Status.UNAUTHORIZED).build();
        }

        if (serialNum != null) {
            unit.setSerialNum(serialNum);
        }
        if (cfgValue != null) {
            unit.setCfgValue(cfgValue);
        }
        if (pin != null) {
            unit.setPin(pin);
        }
        // A unit without a status row gets one for these fields, as updateUnitStatus does.
        if (unit.getCurrentUnitStatus() == null && (gpsX != null || gpsY != null || to_be_deployed != null)) {
            CurrentUnitStatus cus = new CurrentUnitStatus(id);
            cus.setCurrentUnitCatalogue(unit);
            unit.setCurrentUnitStatus(cus);
        }
        // The status row is non-null here whenever gpsX is present, because the block above
        // creates it in that case.
        if (gpsX != null) {
            unit.getCurrentUnitStatus().setGpsX(gpsX);
        }
        if (gpsY != null) {
            unit.getCurrentUnitStatus().setGpsY(gpsY);
        }
        if (to_be_deployed != null) {
            unit.getCurrentUnitStatus().setToBeDeployed(to_be_deployed);
        }
        if (description != null) {
            unit.setDescription(description);
        }
        if (comment != null) {
            unit.setComment(comment);
        }

        ejbUnitCatalogue.edit(unit);
        ejbUnitCatalogue.flush();

        return Response.ok().build();
    }

    // Without a filter every unit is listed; with one, the facade's filtered findAll chooses the
    // units. Either way the copies are returned sorted ascending by unit id.
    @RolesAllowed("root")
    @GET
    @Produces({"application/xml", "application/json"})
    public List<CurrentUnitCatalogueNoJpa> getUnits(@QueryParam("filter") String filter) {
        LOG.log(Level.INFO, "getUnits {0}", filter);

        List<CurrentUnitCatalogueNoJpa> result = new ArrayList<>();
        if (filter == null) {
            for (CurrentUnitCatalogue unit : ejbUnitCatalogue.findAll()) {
                result.add(DataConversion.move(unit));
            }
        } else {
            for (CurrentUnitCatalogue unit : ejbUnitCatalogue.findAll(filter)) {
                result.add(DataConversion.move(unit));
            }
        }

        // Sorting here makes the output order independent of the order the facade returns rows in.
        result.sort((CurrentUnitCatalogueNoJpa t0, CurrentUnitCatalogueNoJpa t1)
                -> t0.getIdUnit().compareTo(t1.getIdUnit()));

        return result;
    }

    // Same as the HTTP listing but limited by user_id through the facade overloads that take it.
    // No HTTP verb annotation is present, so this runs only when called on the bean directly.
    @RolesAllowed("root")
    public List<CurrentUnitCatalogueNoJpa> getUnits(String filter, int user_id) {
        LOG.log(Level.INFO, "getUnits {0} {1}", new Object[]{filter, user_id});

        List<CurrentUnitCatalogueNoJpa> result = new ArrayList<>();
        if (filter == null) {
            for (CurrentUnitCatalogue unit : ejbUnitCatalogue.findAll(user_id)) {
                result.add(DataConversion.move(unit));
            }
        } else {
            for (CurrentUnitCatalogue unit : ejbUnitCatalogue.findAll(filter, user_id)) {
                result.add(DataConversion.move(unit));
            }
        }

        result.sort((CurrentUnitCatalogueNoJpa t0, CurrentUnitCatalogueNoJpa t1)
                -> t0.getIdUnit().compareTo(t1.getIdUnit()));

        return result;
    }

    // Removes an existing unit and flushes so the delete is executed before the 200 is sent. An
    // unknown id is answered with status 401, matching putUnit.
    @RolesAllowed("root")
    @DELETE
    @Path("{id_unit}")
    @Produces({"application/xml", "application/json"})
    public Response deleteUnit(@PathParam("id_unit") short id) {
        LOG.log(Level.INFO, "deleteUnit {0}", id);
        CurrentUnitCatalogue unit = ejbUnitCatalogue.find(id);
        if (unit != null) {
            LOG.log(Level.INFO, "found {0}", unit);
            ejbUnitCatalogue.remove(unit);
            ejbUnitCatalogue.flush();
            return Response.ok().build();
        } else {
            LOG.log(Level.INFO, "not found {0}", unit);
            return Response.status(Status.UNAUTHORIZED).build();
        }
    }

    // user_id is optional: without it the unit is found by id alone, with it the lookup goes
    // through find(id, user_id). A miss throws IllegalArgumentException instead of building a
    // response.
    @RolesAllowed("root")
    @GET
    @Path("{id_unit}")
    @Produces({"application/xml", "application/json"})
    public CurrentUnitCatalogueNoJpa getUnit(@PathParam("id_unit") short id, @QueryParam("user_id") Integer user_id) {
        LOG.log(Level.INFO, "getUnit {0} {1}", new Object[]{id, user_id});
        CurrentUnitCatalogue unit = user_id == null ? ejbUnitCatalogue.find(id) : ejbUnitCatalogue.find(id, user_id);
        if (unit != null) {
            LOG.log(Level.INFO, "found {0}", unit);
            return DataConversion.move(unit);
        } else {
            LOG.log(Level.INFO, "not found {0}", unit);
            throw new IllegalArgumentException();
        }
    }

    // Sets and clears status bits for a unit, creating its status row first if the unit has none.
    // Both masks are shifted left by 8, so they act only on bits 8 and up and the low byte of the
    // status is never changed. Mask bits 24 and higher are shifted out of the int and have no
    // effect.
    @RolesAllowed("root")
    public CurrentUnitCatalogueNoJpa updateUnitStatus(short id, Integer user_id, int set_mask, int unset_mask) {
        LOG.log(Level.INFO, "getUnit {0} {1}", new Object[]{id, user_id});
        CurrentUnitCatalogue unit = user_id == null ? ejbUnitCatalogue.find(id) : ejbUnitCatalogue.find(id, user_id);
        if (unit != null) {
            LOG.log(Level.INFO, "found {0}", unit);

            CurrentUnitStatus cus = unit.getCurrentUnitStatus();
            if (cus == null) {
                cus = new CurrentUnitStatus(id);
                cus.setCurrentUnitCatalogue(unit);
                unit.setCurrentUnitStatus(cus);
            }
            int status = cus.getStatus();
            // Set is applied before unset, so a bit named in both masks ends cleared. Example:
            // status 0x0103, set_mask 0x02, unset_mask 0x01 gives 0x0103 | 0x0200 = 0x0303, then
            // 0x0303 & ~0x0100 = 0x0203.
            int new_value = status | (set_mask << 8);
            new_value = new_value & (~(unset_mask << 8));

            LOG.log(Level.INFO, "updateUnitStatus {0} orig={1} set={2} unset={3} result={4}", new Object[]{id, status, set_mask, unset_mask, new_value});
            cus.setStatus(new_value);

            // The status entity is reached through the unit, so the unit is edited and flushed and
            // the returned copy shows the new status.
            ejbUnitCatalogue.edit(unit);
            ejbUnitCatalogue.flush();
            return DataConversion.move(unit);
        } else {
            LOG.log(Level.INFO, "not found {0}", unit);
            throw new IllegalArgumentException();
        }
    }
}
