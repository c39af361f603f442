/*
 * Logs in to the sensor network REST service with a username and password from the command line.
 * It then prints one line per accounting record for a window that ends now and reaches back a
 * given number of hours, 24 unless set. Options are declared with the static OptionBuilder and
 * parsed with a POSIX parser. Any parse error, including a missing required option, prints the
 * usage text instead. The session goes to stderr and the records go to stdout, so the record
 * listing can be piped on its own.
 */
package cyvalio.sensnet.cli;

import cyvalio.sensnet.api.entity.AccountingRecord;
import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;

import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Downloads the accounting log from a REST API.
 */
public class Accounting {

    public static void main(String[] args) {
        Options options = new Options();

        Option _help = new Option("help", "print this message");

        // OptionBuilder keeps its settings in static state that create() consumes and resets, so
        // each group of calls must end with create() before the next option begins; isRequired()
        // applies only to the option created next.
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

        OptionBuilder.withLongOpt("past");
        OptionBuilder.withType(Integer.class);
        OptionBuilder.withArgName("HOURS");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("default: 24");
        Option _past = OptionBuilder.create("d");
        
        options.addOption(_help);
        options.addOption(_url);
        options.addOption(_user);
        options.addOption(_psw);
        options.addOption(_past);

        try {
            CommandLineParser parser = new PosixParser();
            // User and password are required, so leaving one out makes parse throw, and the catch
            // at the bottom prints the usage text even when -help was given.
            CommandLine cli = parser.parse(options, args);
            
            if (cli.hasOption(_help.getOpt())) {
                help(options);
                return;
            }
            
            String url = cli.getOptionValue(_url.getOpt(), "https://sensors.example/sn/rest");
            String user = cli.getOptionValue(_user.getOpt());
            String psw = cli.getOptionValue(_psw.getOpt());
            // getOptionValue returns text despite withType, so the hours are parsed here; a
            // non-numeric value throws NumberFormatException, which the ParseException handler
            // below does not catch.
            long past = Integer.parseInt(cli.getOptionValue(_past.getOpt(), "24"));
            
            try (RestClient client = new RestClient(url)) {
                LoginSessionNoJpa session = client.login(user, psw, "Java client");
                System.err.println(session.toString());
                
                // Seconds since the epoch, the unit passed to getAccounting; with past = 24 the
                // window starts 3600*24 = 86400 seconds earlier, and because past is a long the
                // product is computed in long arithmetic.
                long nowGmt = new Date().getTime()/1000;
                
                for (AccountingRecord r: client.getAccounting(session, nowGmt - 3600*past, nowGmt)) {
                    System.out.printf("%tc %s %s %d %s%n", r.date, r.username, r.action, r.amount, r.location);
                }
            }
        } catch (org.apache.commons.cli.ParseException ex) {
            help(options);
        }
    }
    
    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(Accounting.class.getName(), options, true);
    }
}
