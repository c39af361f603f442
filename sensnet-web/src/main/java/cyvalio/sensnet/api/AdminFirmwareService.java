package cyvalio.sensnet.api;

import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogue;
import cyvalio.sensnet.api.entity.db.Firmware;
import cyvalio.sensnet.api.session.CurrentUnitCatalogueFacade;
import cyvalio.sensnet.api.session.FirmwareFacade;
import cyvalio.sensnet.util.CrcCcitt;
import cyvalio.sensnet.util.OutputStreamSelector;
import cyvalio.sensnet.util.hexfile.DataFile;
import cyvalio.sensnet.util.hexfile.ParseException;
import cyvalio.sensnet.util.hexfile.PatchFileParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.security.DeclareRoles;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Manage the firmware library.
 * Download the activated firmware for a given unit.
 *
 * <pre>
 *
 * root
 *    AdminFirmwareService
 *
 * </pre>
 */
@Path("admin/firmware")
@Stateless
@DeclareRoles({"root", "watch"})
public class AdminFirmwareService {

  /** The logger. */
  private static final Logger LOG = Logger.getLogger(AdminFirmwareService.class.getName());

  @EJB
  private FirmwareFacade ejbFirmware;

  @EJB
  private CurrentUnitCatalogueFacade ejbUnitCatalogue;


  /**
   * Parse a firmware Intel hex file and store in database, return an id number.
   * The file is parsed so that errors are detected immediately.
   *
   * @param developer  the developer
   * @param description  description
   * @param intelHexFile   the firmware intel hex file
   * @param fileDetail   fileDetail
   *
   * @return the id of insertion or ERROR 500
   *
   * @throws IOException  parse error in the intel hex file
   */
  @RolesAllowed("root")
  @POST
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public Response addFirmware(
      @FormDataParam("developer") String developer,
      @FormDataParam("description") String description,
      @FormDataParam("file") InputStream intelHexFile,
      @FormDataParam("file") FormDataContentDisposition fileDetail
      ) throws IOException {
    LOG.log(Level.INFO, "addFirmware developer={0} description={1} file={2}",
        new Object[] {developer,description,fileDetail});

    // The upload is parsed before any entity exists, so a malformed hex file throws here and
    // nothing is stored.
    DataFile data = DataFile.parseIntelHex(intelHexFile);
    data.defragment();

    Firmware firmware = new Firmware();
    firmware.setCreated(new Date());
    firmware.setDeveloper(developer);
    firmware.setDescription(description);
    // The stored bytes are the defragmented DataFile form, not the uploaded text. getFirmware
    // rebuilds them with DataFile.toDataFile and prints the Intel hex again on each download.
    firmware.setData(data.toByteArray());

    ejbFirmware.create(firmware);
    // Flushing forces the insert now, so the generated id is set before getId is read for the
    // response.
    ejbFirmware.flush();

    LOG.log(Level.INFO, "addFirmware {0}", firmware);
    return Response.ok(firmware.getId(), MediaType.TEXT_PLAIN).build();
  }


  /**
   * Put patch file for unit. A new patch for the given unit can be inserted.
   * The patch is assumed to be per-unit.
   * Only one patch can be defined for a unit.
   *
   * When a patch is defined for a unit it is applied when the firmware is built
   * for the unit.
   * Note: a firmware can be activated without creating firmware for the unit!
   * Application is done when the it is built!
   *
   * @param serialNum   the unit serial number
   * @param patchFile   intel hex file containg the patch segments
   * @param fileDetail fileDetail
   *
   * @return the status of the operation
   *
   * @throws IOException  error in the patch
   * @throws ParseException  parse error in the intel hex file
   */
  @RolesAllowed("root")
  @PUT
  @Path("{serial_num}/patch")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public Response putPatchOnBoard(
      @PathParam("serial_num") BigInteger serialNum,
      @FormDataParam("file") InputStream patchFile,
      @FormDataParam("file") FormDataContentDisposition fileDetail
      ) throws IOException, ParseException {
    LOG.log(Level.INFO, "putPatchOnBoard unit serialNum={0} file={1}", new Object[] {serialNum,fileDetail});

    // Patches have their own parser but are stored in the same DataFile byte form as firmware, so
    // clonePatched can combine the two later.
    DataFile data = PatchFileParser.parse(patchFile);
    data.defragment();

    // setFwPatch overwrites any earlier patch, so a unit keeps at most one. The patch is kept
    // apart from the active firmware and is applied to whichever firmware is active at download
    // time.
    CurrentUnitCatalogue cuc = ejbUnitCatalogue.findBySerialNum(serialNum);
    cuc.setFwPatch(data.toByteArray());
    ejbUnitCatalogue.edit(cuc);
    ejbUnitCatalogue.flush();

    LOG.log(Level.INFO, "putPatch {0}", cuc);
    return Response.ok().build();
  }


  /**
   * Activate a firmware for a unit.
   *
   * @param serialNum   the unit serial number
   * @param fwId   the firmware id
   *
   * @return the status of the operation
   *
   * @throws java.io.IOException   firmware look-up failed
   */
  @RolesAllowed("root")
  @PUT
  @Path("{serial_num}")
  public Response activateFirmware(
      @PathParam("serial_num") BigInteger serialNum,
      @FormParam("id") int fwId
      ) throws IOException {
    LOG.log(Level.INFO, "activateFirmware unit serialNum={0} firmware id={1}", new Object[] {serialNum,fwId});

    // Both look-ups come before any change, so a 404 for either one leaves the unit untouched.
    Firmware fw = ejbFirmware.find(fwId);
    if (fw == null) {
      LOG.log(Level.WARNING, "firmware look-up failed for id={0}", fwId);
      return Response.status(Response.Status.NOT_FOUND).entity("your firmware does not exist").build();
    }

    CurrentUnitCatalogue cuc = ejbUnitCatalogue.findBySerialNum(serialNum);
    if (cuc == null) {
      LOG.log(Level.WARNING, "unit serialNum={0} does not exist", serialNum);
      return Response.status(Response.Status.NOT_FOUND).entity("unit serialNum does not exist").build();
    }

    // Only the link to the firmware changes. The unit's patch stays and will be applied on top of
    // the new firmware.
    cuc.setFwVer(fw);
    ejbUnitCatalogue.edit(cuc);
    ejbUnitCatalogue.flush();
    LOG.log(Level.INFO, "activateFirmware {0}", cuc);

    return Response.ok().build();
  }


  /**
   * Get the current firmware for the unit patched if a patch is defined.
   * The firmware file will be sent even if it is up to date.
   * Only a portion of the data is transferred as defined by the ranges.
   *
   * Response headers:
   *    X-Fw-Version= the firmware version
   *
   *    X-CRC-CCITT=the CCITT CRC of the entire firmware file in hex;
   *
   * @param chunk_offset   the offset in bytes (optional)
   * @param chunk_length   the size of the chunk in bytes (optional)
   * @param serialNum   the unit serial number
   * 
   * @return the intel hex firmware file gzipped
   *
   * @throws IOException   gzip error
   * @throws ClassNotFoundException   error processing the firmware file
   */
  @PermitAll
  @GET
  @Path("{serial_num}")
  public Response getFirmware(
      @QueryParam("o") Integer chunk_offset,
      @QueryParam("l") Integer chunk_length,
      @PathParam("serial_num") BigInteger serialNum
      ) throws IOException, ClassNotFoundException {
    LOG.log(Level.INFO, "getFirmware for {0} from {1} size {2}", new Object[] {serialNum,chunk_offset,chunk_length});

    // An absent offset starts at 0 and an absent length runs to the end, so a plain request
    // returns the whole file.
    int ch_off = chunk_offset == null ? 0 : chunk_offset;
    int ch_len = chunk_length == null ? Integer.MAX_VALUE : chunk_length;
    CurrentUnitCatalogue cuc = ejbUnitCatalogue.findBySerialNum(serialNum);
    LOG.log(Level.INFO, "unit found {0}", cuc);

    try {
      // An unknown serial, or a unit with no firmware activated, throws inside this block; the
      // catch logs it and rethrows.
      DataFile fw = DataFile.toDataFile(cuc.getFwVer().getData());

      if (cuc.getFwPatch() != null) {
        LOG.log(Level.INFO, "patch must be applied for unit serial number {0}", serialNum);

        DataFile patch = DataFile.toDataFile(cuc.getFwPatch());
        // The patch is applied on every request rather than stored, so a change to either the
        // firmware or the patch takes effect on the next download.
        fw = fw.clonePatched(patch);
      } else {
        LOG.log(Level.INFO, "no firmware patch defined for unit serial number {0}", serialNum);
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Write chain: crcFile sees every byte of the hex text. OutputStreamSelector passes on only
      // the window of ch_len bytes from ch_off. crcFileChunk sees that window and gzips it into
      // baos. With o=0 and no l, both CRCs and both lengths cover the same bytes.
      CrcCcitt crcFileChunk = new CrcCcitt(new GZIPOutputStream(baos));
      CrcCcitt crcFile = new CrcCcitt(
          new OutputStreamSelector(crcFileChunk, ch_off, ch_len));
      fw.printIntelHex(crcFile, 16, true);
      // Closing must come before baos.toByteArray(). The GZIPOutputStream writes its trailer only
      // when closed, and the GZIPInputStream below needs a complete stream.
      crcFile.close();

      // X-CRC-CCITT covers the whole hex file and X-Chunk-CRC-CCITT only the selected window, so a
      // client can check each chunk and then the assembled file.
      String crc = Integer.toHexString(crcFile.resetCrc());
      String crcChunk = Integer.toHexString(crcFileChunk.resetCrc());

      LOG.log(Level.INFO, "firmware {0} built with crc={1} - chunk crc={2} offset={3} length={4}",
          new Object[] {serialNum,crc,crcChunk,ch_off,ch_len});

      // The body is read back through GZIPInputStream, so the client receives the plain hex text
      // of the window; only the buffered copy is compressed.
      return Response.ok(new GZIPInputStream(new ByteArrayInputStream(baos.toByteArray())), MediaType.TEXT_PLAIN)
          .header("X-Fw-Version", cuc.getFwVer().getId())
          .header("X-CRC-CCITT", crc)
          .header("X-Length", crcFile.getLength())
          .header("X-Chunk-CRC-CCITT", crcChunk)
          .header("X-Chunk-Length", crcFileChunk.getLength())
          .build();
    } catch (Throwable th) {
      // Logged here so the cause is recorded even when the container maps the exception to a bare
      // error.
      LOG.log(Level.WARNING, "getFirmware", th);
      throw th;
    }
  }


}
