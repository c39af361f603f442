/*
 * Exports measurements from the sensor network REST service to stdout as CSV, resuming where the
 * previous run stopped. A state file holds the next measurement id, and the run starts at the
 * larger of that id and the smallest id the server reports. It then fetches ids in chunks up to
 * the largest and writes the position it reached back to the state file. Each fetched bag carries
 * units, sensors and resources, which are indexed by id so each CSV row can carry their
 * descriptions. Progress and errors go to stderr, keeping stdout to CSV rows.
 */
package cyvalio.sensnet.cli;

import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;
import cyvalio.sensnet.api.entity.export.DataResourceExport;
import cyvalio.sensnet.api.entity.export.ExportBag;
import cyvalio.sensnet.api.entity.export.MeasurementExport;
import cyvalio.sensnet.api.entity.export.Range;
import cyvalio.sensnet.api.entity.export.SensorExport;
import cyvalio.sensnet.api.entity.export.UnitExport;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.bind.JAXBException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Application to download all measured data from a REST API and export it 
 * to stdout formatted as a CSV.
 */
public class CliExport {

    /**
     * Prints CSV data from REST API.
     * @param args the command line arguments
     * @throws javax.xml.bind.JAXBException Marshalling/unmarshalling error
     */
    public static void main(String[] args) throws JAXBException {
        Options options = new Options();

        Option _help = new Option("help", "print this message");

        OptionBuilder.withLongOpt("target");
        OptionBuilder.withArgName("URL");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("default: https://sensors.example/sn/rest");
        Option _url = OptionBuilder.create("t");

        // Each isRequired() binds only to the option created next; a missing user or password
        // makes parse throw, so the catch at the bottom prints the usage text even alongside
        // -help.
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

        OptionBuilder.withLongOpt("state");
        OptionBuilder.withArgName("FILENAME");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("default: ./export.state");
        Option _state = OptionBuilder.create("s");
        
        options.addOption(_help);
        options.addOption(_url);
        options.addOption(_user);
        options.addOption(_psw);
        options.addOption(_state);

        try {
            CommandLineParser parser = new PosixParser();
            CommandLine cli = parser.parse(options, args);

            if (cli.hasOption(_help.getOpt())) {
                help(options);
                return;
            }

            String url = cli.getOptionValue(_url.getOpt(), "https://sensors.example/sn/rest");
            String user = cli.getOptionValue(_user.getOpt());
            String psw = cli.getOptionValue(_psw.getOpt());


            String state = cli.getOptionValue(_state.getOpt(), "./export.state");

            try (RestClient client = new RestClient(url)) {
                LoginSessionNoJpa session = client.login(user, psw, "Java client");
                
                // Range of measurement ids on the server; its min and max bound the export loop
                // below.
                Range cnt = client.count(session);
                System.err.println(cnt.toString());
                
                //read starting point
                long from = 0;
                // A missing or unreadable state file raises an IOException and leaves from at 0,
                // so a first run starts from the server's smallest id.
                try (BufferedReader br = new BufferedReader(new FileReader(state))) {
                    from = Integer.parseInt(br.readLine());
                } catch (IOException e) {
                    //nothing
                } finally {
                    System.err.printf("Starting at %d%n", from);
                }

                // Skips ids below the server's minimum: a stored 3 with min 5 starts at 5, while a
                // stored 12000 is kept as is.
                from = Math.max(from, cnt.getMin());
                
                final int CHUNK_SIZE = 10000;
                // Ids are fetched in half-open chunks [from, chunkEnd) of at most 10000; with min 5
                // and max 25003 the requests are 5..10004, 10005..20004 and 20005..25003.
                final long end = cnt.getMax() + 1;
                
                long chunkEnd;
                while (from < end) {
                    chunkEnd = Math.min(from + CHUNK_SIZE, end);
                    // findRange is given an inclusive upper id, hence chunkEnd - 1.
                    ExportBag bag = client.findRange(session, from, chunkEnd - 1);

                    //store units
                    HashMap<Short, UnitExport> units = new HashMap<>();
                    for (UnitExport u: bag.getUnit()) {
                        units.put(u.getIdUnit(), u);
                    }

                    //store sensors
                    HashMap<Short, SensorExport> sensors = new HashMap<>();
                    for (SensorExport s: bag.getSensor()) {
                        sensors.put(s.getIdSensor(), s);
                    }   

                    //store resources
                    HashMap<Integer, DataResourceExport> resources = new HashMap<>();
                    for (DataResourceExport r: bag.getResource()) {
                        resources.put(r.getIdResource(), r);
                    }

                    // Columns are id, unit description, sensor description, resource description,
                    // resource units, value, read time in milliseconds since the epoch, GPS x and
                    // GPS y; the resource is reached through the sensor, not the measurement.
                    for (MeasurementExport m: bag.getMeasurement()) {
                        SensorExport sensor = sensors.get(m.getIdSensor());
                        DataResourceExport resource = resources.get(sensor.getResource());
                        System.out.printf("%d,%s,%s,%s,%s,%f,%d,%s,%s%n", 
                                m.getId(),
                                csv(units.get(m.getIdUnit()).getDescription()),
                                csv(sensor.getDescription()),
                                csv(resource.getDescription()),
                                csv(resource.getUnits()),
                                m.getValue(),
                                m.getReadAt().getTime(),
                                stringify(m.getGpsX()),
                                stringify(m.getGpsY()));
                    }
                    // Advancing to chunkEnd makes from equal end after the last chunk, and that
                    // value is stored as the next start.
                    from = chunkEnd;
                }                
                
                //store position
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(state))) {
                    // The state file is overwritten with the single next-start id, the same
                    // one-line format read back at startup.
                    bw.append(Long.toString(from));
                    bw.newLine();
                } catch (IOException e) {
                    System.err.printf("ERR: cannot store the next start in %s: %s%n", state, e);
                }
                finally {
                    System.err.printf("Next start at %d%n", cnt.getMax() + 1);
                }
           
                client.logout(session);
            }
        } catch (org.apache.commons.cli.ParseException ex) {
            help(options);
        }
        
        
    }

    /**
     * Quotes a field only when it has a leading or trailing space or a comma, doubling inner
     * quotes, so a,"b" becomes "a,""b"""; null and empty give an empty field, and anything else is
     * returned unchanged.
     */
    private static String csv(String str) {
        if (str == null || str.isEmpty()) {
            return "";
        } else {
            if (str.startsWith(" ") || str.endsWith(" ") || str.contains(",")) {
                return '"' + str.replaceAll("\"", "\"\"") + '"';
            }
        }
        return str;
    }
    
    /**
     * A missing GPS coordinate becomes an empty CSV field instead of the text null.
     */
    private static String stringify(Double val) {
        return val == null ? "" : val.toString();
    }
    
    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(CliExport.class.getName(), options, true);
    }

    private static <T> void print(Collection<T> collection) {
        for (T item : collection) {
            System.out.println(item.toString());
        }
    }
}
