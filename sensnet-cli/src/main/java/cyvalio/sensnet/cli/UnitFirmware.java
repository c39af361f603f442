/*
 * Reads or changes the firmware of one unit, found by serial number, either directly in a JPA
 * database or through a REST admin client; a target starting with "jdbc:" picks the database, and
 * anything else picks REST. The parsed options set two flags: --file uploads a patch file and
 * --firmware attaches an existing firmware record. Both can be given in one run, and the patch is
 * then handled first. With neither flag the unit's firmware is dumped instead. The dump writes hex
 * text through a CRC-CCITT stream wrapped around System.out and ends with the checksum.
 */
package cyvalio.sensnet.cli;

import cyvalio.sensnet.api.entity.db.CurrentUnitCatalogue;
import cyvalio.sensnet.api.entity.db.Firmware;
import cyvalio.sensnet.api.session.CurrentUnitCatalogueJpaController;
import cyvalio.sensnet.api.session.FirmwareJpaController;
import cyvalio.sensnet.api.session.exceptions.NonexistentEntityException;
import cyvalio.sensnet.util.CrcCcitt;
import cyvalio.sensnet.util.hexfile.DataFile;
import cyvalio.sensnet.util.hexfile.PatchFileParser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.HashMap;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Get/upload unit firmware through CLI (local DB or remote REST).
 *
 * <p>Usage (general): <b>java UnitFirmware [options]</b>
 * <dl>
 * <dt>--help</dt><dd>Print help info</dd>
 * <dt>--target</dt><dd>JDBC URL of the DB or URL of the REST admin interface</dd>
 * <dt>--file</dt><dd>Firmware patch filename</dd>
 * <dt>--user</dt><dd>Username</dd>
 * <dt>--password</dt><dd>Password</dd>
 * <dt>--unit-serial</dt><dd>Unit serial number</dd>
 * </dl>
 *
 * <p>Without <i>--file</i> and <i>--firmware</i> the current firmware of the unit is dumped.
 */
public class UnitFirmware {
    public static void main(String[] args) throws FileNotFoundException, IOException, cyvalio.sensnet.util.hexfile.ParseException, NonexistentEntityException, Exception {
        Options options = new Options();

        Option help = new Option( "help", "print this message" );

        // OptionBuilder keeps static state that create() consumes, so the calls for one option
        // must all come before its create() and must not interleave with the calls for another
        // option.
        OptionBuilder.withLongOpt("target");
        OptionBuilder.withArgName("URL");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("DB URL, e.g. jdbc:postgresql://localhost:5432/sensnet or https://sensnet.example/sn/rest/admin");
        Option url = OptionBuilder.create("t");

        // A required option that is absent makes parse() throw a commons-cli ParseException, which
        // the catch at the end turns into the help text.
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("user");
        OptionBuilder.withArgName("NAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("username");
        Option user = OptionBuilder.create("u");

        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("password");
        OptionBuilder.withArgName("NAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("password");
        Option psw = OptionBuilder.create("p");

        // The declared type only matters for getParsedOptionValue; the serial number is parsed by
        // hand further down.
        OptionBuilder.withType(Long.class);
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("unit-serial");
        OptionBuilder.withArgName("NUMBER");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("unit serial number");
        Option serialNum = OptionBuilder.create("s");

        OptionBuilder.withLongOpt("file");
        OptionBuilder.withArgName("FILENAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("firmware patch (Marek format)");
        Option filename = OptionBuilder.create("f");

        OptionBuilder.withType(Integer.class);
        OptionBuilder.withLongOpt("firmware");
        OptionBuilder.withArgName("NUMBER");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("firmware number");
        Option fwNum = OptionBuilder.create("i");

        options.addOption(help);
        options.addOption(url);
        options.addOption(user);
        options.addOption(psw);
        options.addOption(serialNum);
        options.addOption(filename);
        options.addOption(fwNum);

        CommandLineParser parser;
        CommandLine cli;
        String urlValue, username, password;
        BigInteger serialNumValue;
        boolean uploadPatch, setFirmware;
        Integer fwNumValue;

        try {
            parser = new PosixParser();
            cli = parser.parse(options, args);

            if (cli.hasOption(help.getOpt())) {
                help(options);
                return;
            }

            urlValue = cli.getOptionValue(url.getOpt());
            // Without --target the default is a REST URL, so the REST branch runs.
            if (urlValue == null)
                urlValue = "http://localhost:8080/sn/rest/admin";

            username = cli.getOptionValue(user.getOpt());
            password = cli.getOptionValue(psw.getOpt());

            // The serial number is parsed as a long and widened to BigInteger for the lookups.
            // Non-numeric text throws NumberFormatException, which is not a commons-cli
            // ParseException, so it leaves main instead of printing help.
            serialNumValue = BigInteger.valueOf(Long.parseLong(cli.getOptionValue(serialNum.getOpt())));

            uploadPatch = cli.hasOption(filename.getOpt());
            setFirmware = cli.hasOption(fwNum.getOpt());

            // Zero is only a placeholder and is read only when setFirmware is true.
            fwNumValue = setFirmware? Integer.parseInt(cli.getOptionValue(fwNum.getOpt())): 0;

            if (urlValue.startsWith("jdbc:")) {
                // These entries override the JDBC settings of the "sensnetCliPU" persistence unit,
                // so the database URL and credentials come from the command line.
                HashMap<String,String> param = new HashMap<>();
                param.put("javax.persistence.jdbc.url", urlValue);
                param.put("javax.persistence.jdbc.user", username);
                param.put("javax.persistence.jdbc.password", password);

                EntityManagerFactory emfactory = Persistence.createEntityManagerFactory("sensnetCliPU", param);

                try {
                    CurrentUnitCatalogueJpaController ctrlCuc = new CurrentUnitCatalogueJpaController(emfactory);

                    CurrentUnitCatalogue cuc = ctrlCuc.findBySerialNum(serialNumValue);
                    // Prints the id of the attached firmware, or null when the unit has none.
                    System.out.println("Current firmware version: " + (cuc.getFwVer() == null ? null : cuc.getFwVer().getId()));

                    if (uploadPatch) {
                        DataFile file;

                        // Try-with-resources closes the file as soon as parsing ends, even if the
                        // parser throws.
                        try (FileInputStream fis = new FileInputStream(cli.getOptionValue(filename.getOpt()))) {
                            file = PatchFileParser.parse(new BufferedInputStream(fis));
                        }

                        // The patch is stored as the byte form of DataFile; the dump path turns it
                        // back with DataFile.toDataFile.
                        cuc.setFwPatch(DataFile.toByteArray(file));
                        ctrlCuc.edit(cuc);
                    }

                    // This runs after any patch upload, and each change is saved by its own edit
                    // call.
                    if (setFirmware) {
                        FirmwareJpaController ctrlFirmware = new FirmwareJpaController(emfactory);

                        Firmware fw = ctrlFirmware.findFirmware(fwNumValue);
                        // An unknown firmware number only prints an error; the unit stays
                        // unchanged and no exception is thrown.
                        if (fw == null) {
                            System.out.println("ERR: Firmware " + fwNumValue + " does not exist.");
                        } else {
                            cuc.setFwVer(fw);
                            ctrlCuc.edit(cuc);
                        }
                    }

                    // Dump mode: prints the catalogue entry, the stored patch as Intel HEX, the
                    // firmware record, then the firmware data with the patch applied.
                    if (!uploadPatch && !setFirmware) {
                        System.out.println(cuc);

                        if (cuc.getFwPatch() != null) {
                            DataFile file = DataFile.toDataFile(cuc.getFwPatch());

                            file.printIntelHex(System.out, 16, true);
                            System.out.println();
                        }

                        System.out.println(cuc.getFwVer());

                        if (cuc.getFwVer() != null) {
                            CrcCcitt crc;
                            // The base image comes from the firmware record's data.
                            DataFile file = DataFile.toDataFile(cuc.getFwVer().getData());

                            if (cuc.getFwPatch() != null) {
                                // When a patch exists, file is reassigned to the base image with
                                // the patch applied, and that result is defragmented before
                                // printing, so the hex and CRC reflect the patched image.
                                file = file.clonePatched(DataFile.toDataFile(cuc.getFwPatch()));
                                file.defragment();
                            }

                            // Because crc is built on System.out and handed to printIntelHex as
                            // its output, the printed hex text both appears on the console and
                            // feeds the checksum.
                            crc = new CrcCcitt(System.out);
                            file.printIntelHex(crc, 16, true);
                            System.out.println();

                            // The value returned by resetCrc is printed as the checksum of all
                            // text written through crc.
                            System.out.println("CRC-CCITT = 0x" + Integer.toHexString(crc.resetCrc()));
                        }
                    }
                } finally {
                    // The factory is closed in finally, so it is released even when a lookup or
                    // file read fails.
                    emfactory.close();
                }
            } else {
                // The client is closed by try-with-resources after all requested actions.
                try (RestAdmin client = new RestAdmin(urlValue, username, password)) {
                    byte[] buff;
                    int len;

                    if (uploadPatch) {
                        try (InputStream is = new BufferedInputStream(new FileInputStream(cli.getOptionValue(filename.getOpt())))) {
                            // A false result prints an error but does not stop a following
                            // --firmware step.
                            if (client.putPatchOnBoard(serialNumValue, is))
                                System.out.println("OK. Patch uploaded successfully");
                            else
                                System.out.println("ERR: Patch was not accepted");
                        }
                    }

                    if (setFirmware) {
                        if (client.activateFirmware(serialNumValue, fwNumValue))
                            System.out.println("OK. Unit " + serialNumValue + " is with firmware " + fwNumValue);
                        else
                            System.out.println("ERR: firmware was not attached to the unit");
                    }

                    if (!uploadPatch && !setFirmware)
                        try (InputStream is = client.getFirmware(serialNumValue, null, null)) {
                            buff = new byte[1024];
                            len = is.read(buff);

                            CrcCcitt crc = new CrcCcitt(System.out);

                            // read returns -1 only at end of stream, which ends the loop. Each
                            // chunk of len bytes is written as read.
                            for (; len >= 0; len = is.read(buff)) {
                                crc.write(buff, 0, len);
                            }

                            System.out.println();
                            System.out.println("CRC-CCITT = 0x" + Integer.toHexString(crc.resetCrc()));
                        }
                }
            }
        } catch (org.apache.commons.cli.ParseException ex) {
            // Unknown options, a missing required option or a missing argument all end here: help
            // is printed and main returns normally.
            help(options);
        }
    }

    /**
     * Print the help text to the console.
     *
     * @param options Command-line options
     */
    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();

        helpFormatter.printHelp(UnitFirmware.class.getName(), options, true);
    }
}
