/*
 * Builds a sensor registration packet from command-line options, sends its bytes as an HTTP POST,
 * and prints the response status line and the configuration packet decoded from the response body.
 * main declares the options with commons-cli and parses them with a POSIX parser. It converts and
 * masks the numeric values, checks the timestamp, and only then builds the core packet and sends
 * it. The help method prints usage both when -help is given and when parsing fails.
 */
package cyvalio.sensnet.cli;

import cyvalio.sensnet.core.ConfigurationPacket;
import cyvalio.sensnet.core.Packet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class RegistrationPacket
{
    /**
     * Parse failures print usage and return, but a non-numeric value makes Integer.parseInt throw
     * an unchecked NumberFormatException, and HTTP I/O errors propagate as IOException.
     */
    public static void main(String[] args) throws IOException
    {
        Options options = new Options();
        Option help = new Option("help", "print this message");
        Option write, unit, pin, timestamp, status, connerr, gsmerr, gpserr;
        Option slave;
        Option param;
        {
            // OptionBuilder keeps its settings in static state that create() consumes and resets,
            // so each block must finish with create() before the next block starts configuring.
            OptionBuilder.isRequired();
            OptionBuilder.withLongOpt("write");
            OptionBuilder.withArgName("URL");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("HTTP POST target");
            write = OptionBuilder.create("w");
        }
        {
            OptionBuilder.isRequired();
            OptionBuilder.withLongOpt("uid");
            // withType only records the type; the values below are still read as strings and
            // parsed by hand.
            OptionBuilder.withType(Short.class);
            OptionBuilder.withArgName("NUM");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("unit Id");
            unit = OptionBuilder.create("u");
        }
        {
            // Unlike the other numeric options, the pin is optional, and giving it switches the
            // protocol version below.
            OptionBuilder.withLongOpt("pin");
            OptionBuilder.withType(Integer.class);
            OptionBuilder.withArgName("CODE");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("pin");
            pin = OptionBuilder.create("i");
        }
        {
            OptionBuilder.isRequired();
            OptionBuilder.withLongOpt("time");
            OptionBuilder.withArgName("DATETIME");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("date time yymmddHHMMSS");
            timestamp = OptionBuilder.create("t");
        }
        {
            OptionBuilder.isRequired();
            OptionBuilder.withLongOpt("status");
            OptionBuilder.withType(Byte.class);
            OptionBuilder.withArgName("VALUE");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("status spec");
            status = OptionBuilder.create("s");
        }
        {
            OptionBuilder.isRequired();
            OptionBuilder.withLongOpt("connerr");
            OptionBuilder.withType(Byte.class);
            OptionBuilder.withArgName("VALUE");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("connection errors");
            connerr = OptionBuilder.create("c");
        }
        {
            OptionBuilder.isRequired();
            OptionBuilder.withLongOpt("gsmerr");
            OptionBuilder.withType(Byte.class);
            OptionBuilder.withArgName("VALUE");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("GSM errors");
            gsmerr = OptionBuilder.create("n");
        }
        {
            OptionBuilder.isRequired();
            OptionBuilder.withLongOpt("gpserr");
            OptionBuilder.withType(Byte.class);
            OptionBuilder.withArgName("VALUE");
            OptionBuilder.hasArg();
            OptionBuilder.withDescription("GPS errors");
            gpserr = OptionBuilder.create("p");
        }
        {
            // hasArgs(2) together with the value separator splits an argument such as "-X 3=1"
            // into key "3" and value "1", which getOptionProperties later collects.
            OptionBuilder.withArgName("slaveId=status");
            OptionBuilder.hasArgs(2);
            OptionBuilder.withValueSeparator();
            OptionBuilder.withDescription("slave statuses");
            slave = OptionBuilder.create("X");
        }
        {
            OptionBuilder.withArgName("key=value");
            OptionBuilder.hasArgs(2);
            OptionBuilder.withValueSeparator();
            OptionBuilder.withDescription("reported parameters");
            param = OptionBuilder.create("D");
        }
        options.addOption(help);
        options.addOption(write);
        options.addOption(unit);
        options.addOption(pin);
        options.addOption(timestamp);
        options.addOption(status);
        options.addOption(connerr);
        options.addOption(gsmerr);
        options.addOption(gpserr);
        options.addOption(slave);
        options.addOption(param);
        cyvalio.sensnet.core.RegistrationPacket packet = null;
        try
        {
            CommandLineParser parser = new PosixParser();
            CommandLine cli = parser.parse(options, args);

            // Because required options are checked inside parse, "-help" given alone throws
            // MissingOptionException and reaches the catch block, which also prints usage.
            if (cli.hasOption(help.getOpt()))
            {
                help(options);
                return;
            }
            // The mask keeps the low 16 bits, so 70000 becomes 4464 and -1 becomes 65535.
            int u_unit = Integer.parseInt(cli.getOptionValue(unit.getOpt())) & 0xFFFF;
            int u_pin = 0;
            // With no pin, the packet carries pin 0 and the VER_2014 version.
            Short proto = Packet.VER_2014;
            if(cli.hasOption(pin.getOpt()))
            {
                u_pin = Integer.parseInt(cli.getOptionValue(pin.getOpt()));
                proto = Packet.VER_2015;
            }
            String u_time = cli.getOptionValue(timestamp.getOpt());
            // Each byte-sized field keeps its low 8 bits, so 300 becomes 44 and -1 becomes 255.
            int u_status = Integer.parseInt(cli.getOptionValue(status.getOpt())) & 0xFF;
            int u_connerr = Integer.parseInt(cli.getOptionValue(connerr.getOpt())) & 0xFF;
            int u_gsmerr = Integer.parseInt(cli.getOptionValue(gsmerr.getOpt())) & 0xFF;
            int u_gpserr = Integer.parseInt(cli.getOptionValue(gpserr.getOpt())) & 0xFF;
            // For an option that never appeared, getOptionProperties returns an empty Properties
            // object, so these values are never null.
            Properties slaveProp = cli.getOptionProperties(slave.getOpt());
            Properties par = cli.getOptionProperties(param.getOpt());
            // Only exactly twelve digits pass, so "240101120000" is accepted and "2401011200" is
            // rejected before anything is sent.
            if (u_time.length() != "yymmddHHMMSS".length() || !u_time.matches("\\d{12}"))
            {
                System.err.println("ERR: datetime must be yymmddHHMMSS (12 digits)");
                return;
            }
            packet = new cyvalio.sensnet.core.RegistrationPacket(proto, u_unit, u_pin, u_time, u_status,
                    u_connerr, u_gsmerr, u_gpserr,
                    slaveProp, par);
            String url = cli.getOptionValue(write.getOpt());
            HttpPost httpPost = new HttpPost(url);
            // The serialized packet bytes form the raw request body, labelled
            // application/octet-stream.
            ByteArrayEntity octetEntity = new ByteArrayEntity(packet.toArray(), ContentType.APPLICATION_OCTET_STREAM);
            httpPost.setEntity(octetEntity);
            System.err.printf("POST %s%n", url);
            // try-with-resources closes the response first and then the client, even if decoding
            // the reply fails.
            try (CloseableHttpClient httpclient = HttpClients.createDefault();
                    CloseableHttpResponse response = httpclient.execute(httpPost))
            {
                System.out.println(response.getStatusLine());
                HttpEntity entity = response.getEntity();
                try ( InputStream is = entity.getContent())
                {
                    // The reply body is decoded directly as a ConfigurationPacket from a
                    // DataInputStream, and the stream is closed when the block ends.
                    ConfigurationPacket cfg = new ConfigurationPacket(new DataInputStream(is));
                    System.out.println(cfg.toString());
                }
            }
        }
        catch (org.apache.commons.cli.ParseException ex)
        {
            // Any commons-cli parse error, including a missing required option, prints usage only
            // and returns without sending anything.
            help(options);
        }
    }

    private static void help(Options options)
    {
        HelpFormatter helpFormatter = new HelpFormatter();
        // The core packet class name is used as the program name, and passing true makes the
        // formatter print an automatic usage line listing every option.
        helpFormatter.printHelp(cyvalio.sensnet.core.RegistrationPacket.class.getName(), options, true);
    }
}
