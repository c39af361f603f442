/*
 * Command-line tool that builds a surveyor packet from a unit id, an optional pin, a timestamp and
 * gauge=value pairs, POSTs its serialized bytes as application/octet-stream and prints the reply's
 * status line and raw body. Options are declared through the static OptionBuilder and parsed with
 * PosixParser. A ParseException, such as a missing required option, prints generated help instead.
 * Invalid numbers or a bad timestamp stop the run before anything is sent.
 */
package cyvalio.sensnet.cli;

import cyvalio.sensnet.core.Packet;

import java.io.IOException;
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
import org.apache.http.util.EntityUtils;

public class SurveyorPacket {

	public static void main(String[] args) throws IOException {
		Options options = new Options();
		Option help = new Option("help", "print this message");
		// OptionBuilder keeps static state that each create call consumes and resets, so the calls
		// that configure one option must come directly before its create.
		OptionBuilder.isRequired();
		OptionBuilder.withLongOpt("write");
		OptionBuilder.withArgName("URL");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("HTTP POST target");
		Option url = OptionBuilder.create("w");
		OptionBuilder.isRequired();
		OptionBuilder.withLongOpt("uid");
		OptionBuilder.withType(Short.class);
		OptionBuilder.withArgName("NUM");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("unit Id");
		Option uid = OptionBuilder.create("u");
		OptionBuilder.withLongOpt("pin");
		OptionBuilder.withType(Integer.class);
		OptionBuilder.withArgName("CODE");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("pin");
		Option pin = OptionBuilder.create("i");
		OptionBuilder.isRequired();
		OptionBuilder.withLongOpt("time");
		OptionBuilder.withArgName("DATETIME");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("date time yymmddHHMMSS");
		Option time = OptionBuilder.create("t");
		// Two args with the default '=' separator split "-Dgauge=value" into a key and a value,
		// which getOptionProperties collects.
		OptionBuilder.withArgName("gauge=value");
		OptionBuilder.hasArgs(2);
		OptionBuilder.withValueSeparator();
		OptionBuilder.withDescription("reported values");
		Option param = OptionBuilder.create("D");
		options.addOption(help);
		options.addOption(url);
		options.addOption(uid);
		options.addOption(pin);
		options.addOption(time);
		options.addOption(param);
		cyvalio.sensnet.core.SurveyorPacket packet = null;
		try {
			CommandLineParser parser = new PosixParser();
			// A missing required option makes parse throw, so "-help" given alone still reaches
			// help through the catch.
			CommandLine cli = parser.parse( options, args);
			if (cli.hasOption(help.getOpt())) {
				help(options);
				return;
			}
			// Only the low 16 bits of the unit id survive, e.g. 65537 becomes 1 and -1 becomes
			// 65535. Non-numeric input throws NumberFormatException, which the catch does not
			// handle.
			int uidValue = Integer.parseInt(cli.getOptionValue(uid.getOpt()))&0xFFFF;
			int pinValue = 0x0000;
			Short proto = Packet.VER_2014;
			// a PIN selects the newer protocol version
			if (cli.hasOption(pin.getOpt())) {
				// Unlike the unit id, the pin is passed unmasked as a full int.
				pinValue = Integer.parseInt(cli.getOptionValue(pin.getOpt()));
				proto = Packet.VER_2015;
			}
			final String timeValue = cli.getOptionValue(time.getOpt());
			// The result is empty when no -D is given, and a repeated gauge keeps its later value.
			Properties paramProp = cli.getOptionProperties(param.getOpt());
			// Only the digit count is checked: "261217120000" passes, "2612171200" fails, and
			// out-of-range fields such as month 13 are not rejected here.
			if (timeValue.length()!="yymmddHHMMSS".length() || !timeValue.matches("\\d{12}")) {
				System.err.println("ERR: datetime must be yymmddHHMMSS (12 digits)");
				return;
			}
			packet = new cyvalio.sensnet.core.SurveyorPacket(proto, uidValue, pinValue, timeValue, paramProp);
			String target = cli.getOptionValue(url.getOpt());
			HttpPost httpPost = new HttpPost(target);
			HttpEntity octetEntity = new ByteArrayEntity(packet.toArray(), ContentType.APPLICATION_OCTET_STREAM);
			httpPost.setEntity(octetEntity);
			System.err.printf("POST %s%n", target);
			try (CloseableHttpClient httpclient = HttpClients.createDefault();
					CloseableHttpResponse response = httpclient.execute(httpPost)) {
				// The POST line goes to stderr, so stdout carries only the status line and the
				// body.
				System.out.println(response.getStatusLine());
				HttpEntity entity = response.getEntity();
				// a reply without a body, such as 204, has no entity
				if (entity != null)
					entity.writeTo(System.out);
				// ensure the response body is fully consumed
				EntityUtils.consume(entity);
			}
		}
		catch( org.apache.commons.cli.ParseException ex) {
			help(options);
		}
	}

	private static void help(Options options) {
		// automatically generate the help statement
		HelpFormatter helpFormatter = new HelpFormatter();
		// Help is printed under this tool's own class name.
		helpFormatter.printHelp( SurveyorPacket.class.getName(), options, true );
	}
}
