/*
 * Stores a firmware image either directly in the database through JPA or by sending it to the REST
 * admin service, depending on whether the target starts with jdbc:. The command line supplies
 * credentials, developer and description texts, and a firmware file in Intel HEX form; all of
 * these are required except the target. On the database path the HEX file is parsed locally and
 * its bytes are saved on a new Firmware entity. On the REST path the file is streamed to the
 * server unchanged and the returned id is printed. Parse errors, including missing required
 * options, print the usage text.
 */
package cyvalio.sensnet.cli;

import cyvalio.sensnet.api.entity.db.Firmware;
import cyvalio.sensnet.api.session.FirmwareJpaController;
import cyvalio.sensnet.util.hexfile.DataFile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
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
 * Application to upload firmware either to an REST API or a DB.
 */
public class FirmwareUpload {
    
    /**
     * Uploads firmware file to a REST API or a DB.
     * @param args the command line arguments
     * @throws java.io.FileNotFoundException firmware file not found
     * @throws java.io.IOException filesystem read/write error
     */
    public static void main(String[] args) throws FileNotFoundException, IOException {
        Options options = new Options();
        
        Option help = new Option("help", "print this message");
        
        // The option itself has no default; when it is omitted a value is filled in after parsing,
        // and that fallback is a REST URL.
        OptionBuilder.withLongOpt("target");
        OptionBuilder.withArgName("URL");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("DB URL, e.g. jdbc:postgresql://localhost:5432/sensnet or https://uploads.example/sn/rest/admin");
        Option url = OptionBuilder.create("t");
        
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("user");
        OptionBuilder.withArgName("NAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("username");
        Option user = OptionBuilder.create("u");
        
        
        // Each isRequired() call binds only to the option created next, because OptionBuilder
        // resets its static settings in create().
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("password");
        OptionBuilder.withArgName("NAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("password");
        Option psw = OptionBuilder.create("p");
        
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("fw-developer");
        OptionBuilder.withArgName("TEXT");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("firmware developer");
        Option developer = OptionBuilder.create("n");
        
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("fw-description");
        OptionBuilder.withArgName("TEXT");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("firmware description");
        Option description = OptionBuilder.create("d");
        
        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("file");
        OptionBuilder.withArgName("FILENAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("firmware filename (IntelHex format)");
        Option filename = OptionBuilder.create("f");
        
        options.addOption(help);
        options.addOption(url);
        options.addOption(user);
        options.addOption(psw);
        options.addOption(developer);
        options.addOption(description);
        options.addOption(filename);
        
        
        try {
            CommandLineParser parser = new PosixParser();
            CommandLine cli = parser.parse(options, args);
            
            if (cli.hasOption(help.getOpt())) {
                help(options);
                return;
            }
            
            String urlValue = cli.getOptionValue(url.getOpt());
            if (urlValue == null) {
                urlValue = "http://localhost:8080/sn/rest/admin";
            }
            String username = cli.getOptionValue(user.getOpt());
            String password = cli.getOptionValue(psw.getOpt());
            
            
            // Only the jdbc: prefix selects the database path; every other value, including an
            // https URL, is treated as a REST endpoint.
            if (urlValue.startsWith("jdbc:")) {
                //save directly to the database
                Firmware fw = new Firmware();
                fw.setCreated(new Date());
                fw.setDescription(cli.getOptionValue(description.getOpt()));
                fw.setDeveloper(cli.getOptionValue(developer.getOpt()));

                //load firmware file into byte array
                DataFile file;
                // The input stream is closed as soon as parsing ends; the later steps work on the
                // parsed DataFile, which is defragmented before being turned into the byte array
                // stored on the entity.
                try (FileInputStream fis = new FileInputStream(cli.getOptionValue(filename.getOpt()))) {
                    file = DataFile.parseIntelHex(new BufferedInputStream(fis));
                }
                file.defragment();
                fw.setData(DataFile.toByteArray(file));

                // Supplies the JDBC URL, user and password from the command line as properties to
                // the persistence unit sensnetCliPU when its factory is created.
                HashMap<String, String> param = new HashMap<>();
                param.put("javax.persistence.jdbc.url", urlValue);
                param.put("javax.persistence.jdbc.user", username);
                param.put("javax.persistence.jdbc.password", password);

                EntityManagerFactory emfactory = Persistence.createEntityManagerFactory("sensnetCliPU", param);
                try {
                    FirmwareJpaController ctrlFirmware = new FirmwareJpaController(emfactory);
                    ctrlFirmware.create(fw);
                    // The printed id is the one the same Firmware object holds after create()
                    // returns.
                    System.out.println("New firmware version: " + fw.getId());
                } finally {
                    // Closing the factory in finally releases it even when create() throws.
                    emfactory.close();
                }
            } else {
                //use REST API
                try (RestAdmin client = new RestAdmin(urlValue, username, password)) {
                    // Unlike the database path, the raw file bytes are sent without local Intel
                    // HEX parsing, with developer and description passed alongside; the file
                    // stream closes before the client does.
                    try (InputStream is = new BufferedInputStream(new FileInputStream(cli.getOptionValue(filename.getOpt())))) {
                        int id = client.addFirmware(cli.getOptionValue(developer.getOpt()), 
                                cli.getOptionValue(description.getOpt()), 
                                is);
                        System.out.println("OK. ID=" + id);
                    }
                }
            }
        } catch (org.apache.commons.cli.ParseException ex) {
            help(options);
        }
    }
    
    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(FirmwareUpload.class.getName(), options, true);
    }

}
