/*
 * Reports units whose last measurement or last registration is older than a given number of
 * minutes, 120 unless set, using the communication statistics of the sensor network REST service.
 * After login, every unit's timestamps are written to stderr. Each late unit is also written to
 * stdout, so stdout lists only the units that need attention. Lateness is a comparison against one
 * barrier time computed once before the loop, and a missing timestamp never counts as late.
 */
package cyvalio.sensnet.cli;

import cyvalio.sensnet.api.entity.UnitLastStats;
import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.websocket.DeploymentException;
import javax.xml.bind.JAXBException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Application to monitor the communication statistics from a REST API.
 */
public class Monitor {

    /**
     * Checks if units connected to a connection do not miss their deadlines.
     * @param args the command line arguments
     * @throws JAXBException REST API client error
     * @throws URISyntaxException invalid url
     * @throws java.security.NoSuchAlgorithmException failed to hash password
     * @throws java.lang.InterruptedException error socket connection
     * @throws java.io.IOException error socket connection
     * @throws javax.websocket.DeploymentException API server error
     */
    public static void main(String[] args) throws JAXBException, NoSuchAlgorithmException, URISyntaxException, InterruptedException, IOException, DeploymentException {
        Options options = new Options();

        Option _help = new Option("help", "print this message");

        OptionBuilder.withLongOpt("target");
        OptionBuilder.withArgName("URL");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("default: https://sensors.example/sn/rest");
        Option _url = OptionBuilder.create("t");

        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("user");
        OptionBuilder.withArgName("NAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("username");
        Option _user = OptionBuilder.create("u");

        OptionBuilder.isRequired();
        OptionBuilder.withLongOpt("password");
        OptionBuilder.withArgName("NAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("password");
        Option _psw = OptionBuilder.create("p");

        // getOptionValue below still returns text, so the minutes are parsed with
        // Integer.parseInt; a non-numeric value throws NumberFormatException, which the
        // ParseException handler does not catch.
        OptionBuilder.withLongOpt("delay");
        OptionBuilder.withType(Integer.class);
        OptionBuilder.withArgName("MINS");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("default: 120");
        Option _delay = OptionBuilder.create("d");
        
        options.addOption(_help);
        options.addOption(_url);
        options.addOption(_user);
        options.addOption(_psw);
        options.addOption(_delay);

        try {
            CommandLineParser parser = new PosixParser();
            // Missing -u or -p makes parse throw, so the usage text is printed even when -help is
            // given without them.
            CommandLine cli = parser.parse(options, args);
            
            if (cli.hasOption(_help.getOpt())) {
                help(options);
                return;
            }
            
            String url = cli.getOptionValue(_url.getOpt(), "https://sensors.example/sn/rest");
            String user = cli.getOptionValue(_user.getOpt());
            String psw = cli.getOptionValue(_psw.getOpt());
            int delay = Integer.parseInt(cli.getOptionValue(_delay.getOpt(), "120"));
            
            try (RestClient client = new RestClient(url)) {
                LoginSessionNoJpa session = client.login(user, psw, "Java client");
                System.err.println(session.toString());
                
                // One statistics entry per unit, each holding the unit id and its last measurement
                // and registration dates.
                UnitLastStats[] units = client.getCommunicationStatistics(session);
                
                // The L suffix makes the product long, so large minute values cannot overflow int;
                // with the default 120 the barrier lies 7,200,000 ms, two hours, in the past.
                Date barrier = new Date(System.currentTimeMillis() - delay*60000L);
                
                for (UnitLastStats unit: units) {
                    // A null timestamp is formatted by %tc as the text null.
                    System.err.printf("%d [measurement] %tc [registration] %tc%n", unit.getId_unit(), unit.getLast_measurement(), unit.getLast_registry());
                    
                    boolean measurement = isOlder(unit.getLast_measurement(), barrier);
                    boolean registry = isOlder(unit.getLast_registry(), barrier);
                    
                    // The four combinations give one stdout line per late unit that names only its
                    // late timestamps; a unit late on neither prints nothing to stdout.
                    if (measurement) {
                        if (registry) {
                            System.out.printf("unit #%d [measurement] %tc [registration] %tc%n", unit.getId_unit(), unit.getLast_measurement(), unit.getLast_registry());
                        } else {
                            System.out.printf("unit #%d [measurement] %tc%n", unit.getId_unit(), unit.getLast_measurement());
                        }
                    } else {
                        if (registry) {
                            System.out.printf("unit #%d [registration] %tc%n", unit.getId_unit(), unit.getLast_registry());
                        } 
                    }
                }
            }
        } catch (org.apache.commons.cli.ParseException ex) {
            help(options);
        }
    }
    
    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(Monitor.class.getName(), options, true);
    }
    
    /**
     * Treats a missing date as not older, so a unit that never measured or registered is not
     * reported; otherwise the result is true only when the date is strictly before the barrier.
     */
    private static boolean isOlder(Date date, Date barrier) {
        if (date == null) {
            return false;
        }
        return date.before(barrier);
    }
}
