/*
 * Logs in to the REST service, fetches per-unit count statistics between two YYMMDD dates and
 * prints one "unit,count" line per entry before logging out. The begin and end options are parsed
 * as numbers, turned into local-midnight Date values by parseDate, and sent as seconds since the
 * epoch.
 */
package cyvalio.sensnet.cli;

import cyvalio.sensnet.api.entity.db.LoginSessionNoJpa;
import cyvalio.sensnet.api.entity.export.UnitStatisticsValue;

import java.util.Collection;
import java.util.Date;

import javax.xml.bind.JAXBException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * Get units count statistics.
 *
 */
public class UnitsStatistics {
    public static void main(String[] args) throws JAXBException {
        Options options = new Options();

        Option _help = new Option( "help", "print this message" );

        Option _url = Option.builder("t")
                .longOpt("target")
                .argName("URL")
                .hasArg()
                .desc("default: https://snog.example/sn/rest")
                .build();

        Option _user = Option.builder("u")
                .required()
                .longOpt("user")
                .argName("NAME")
                .hasArg()
                .desc("username")
                .build();

        Option _psw = Option.builder("p")
                .required()
                .longOpt("password")
                .argName("NAME")
                .hasArg()
                .desc("password")
                .build();

        // With type Number, getParsedOptionValue returns a Number. Non-numeric text makes it throw
        // a ParseException, which leads to the help text.
        Option _begin = Option.builder("b")
                .required()
                .type(Number.class)
                .longOpt("begin")
                .argName("DATE YYMMDD")
                .hasArg()
                .desc("begin of statistics")
                .build();

        Option _end = Option.builder("e")
                .required()
                .type(Number.class)
                .longOpt("end")
                .argName("DATE YYMMDD")
                .hasArg()
                .desc("end of statistics")
                .build();

        options.addOption(_help);
        options.addOption(_url);
        options.addOption(_user);
        options.addOption(_psw);
        options.addOption(_begin);
        options.addOption(_end);

        String url;
        String user;
        String psw;
        Date begin;
        Date end;

        try {
            CommandLineParser parser = new PosixParser();
            CommandLine cli = parser.parse(options, args);

            if (cli.hasOption(_help.getOpt())) {
                help(options);
                return;
            }

            // The second argument is returned when -t is absent.
            url = cli.getOptionValue(_url.getOpt(), "https://snog.example/sn/rest");
            user = cli.getOptionValue(_user.getOpt());
            psw = cli.getOptionValue(_psw.getOpt());

            // The cast relies on the Number type set on the option; longValue drops any fractional
            // part of a decimal entry.
            begin = parseDate(((Number)cli.getParsedOptionValue(_begin.getOpt())).longValue());
            end = parseDate(((Number)cli.getParsedOptionValue(_end.getOpt())).longValue());

            try (RestClient client = new RestClient(url)) {
                LoginSessionNoJpa session = client.login(user, psw, "Java client");

                // getTime() is in milliseconds, so dividing by 1000 gives epoch seconds; for
                // example, 1700000000000 becomes 1700000000.
                UnitStatisticsValue[] rv = client.getStatistics(session, begin.getTime()/1000, end.getTime()/1000);

                for (UnitStatisticsValue usv : rv)
                    System.out.printf("%d,%d%n", usv.getIdUnit(), usv.getCount());

                // Logout is reached only when the calls above succeed; the client itself is closed
                // by try-with-resources in every case.
                client.logout(session);
            }
        } catch (org.apache.commons.cli.ParseException ex) {
            help(options);
        }
    }

    /**
     * Splits a YYMMDD number: 240315 gives year 2000+24=2024, month 3 and day 15. The Date
     * constructor takes years since 1900 and a zero-based month, hence year-1900 and month-1, and
     * yields local midnight. Out-of-range parts roll over, so 241301 becomes January 1 of 2025.
     */
    private static Date parseDate(long value) {
        int year = (int)(2000 + value/10000);
        int month = (int)((value/100)%100);
        int day = (int)(value%100);

        return new Date(year - 1900, month - 1,day);
    }

    private static String csv(String text) {
        if ((text == null) || text.isEmpty())
            return "";

        if (!text.startsWith(" ") && !text.endsWith(" ") && !text.contains(","))
            return text;
        else
            return "\"" + text.replaceAll("\"", "\"\"") + "\"";
    }

    private static String stringify(Double val) {
        return (val == null)? "": val.toString();
    }

    /**
     * Print the help text to the console.
     *
     * @param options Command-line options
     */
    private static void help(Options options) {
        HelpFormatter helpFormatter = new HelpFormatter();

        // The class name is shown as the command, and true makes HelpFormatter generate the usage
        // line from the options.
        helpFormatter.printHelp(UnitsStatistics.class.getName(), options, true);
    }

    private static <T> void print(Collection<T> collection) {
        for (T item : collection)
            System.out.println(item.toString());
    }
}
