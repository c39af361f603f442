package cyvalio.sensnet.it;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

/**
 * What the integration tests run against, started once for the whole run: a fresh database loaded
 * from the schema file, GreenMail as the SMTP server in this JVM, and Payara Micro with the built
 * sn.war in a child process with a root and a watch user. A shutdown hook ends it all.
 */
public final class SensnetServer {

    /** Ports and database name default to the tools' local defaults; set them to run beside another server. */
    public static final int HTTP_PORT = Integer.getInteger("it.http.port", 8080);
    public static final int HTTPS_PORT = Integer.getInteger("it.https.port", 8181);
    public static final int SMTP_PORT = Integer.getInteger("it.smtp.port", 3025);
    public static final String REST = "http://localhost:" + HTTP_PORT + "/sn/rest";
    public static final String ADMIN = REST + "/admin";
    public static final String ROOT_USER = "itroot";
    public static final String ROOT_PASSWORD = "itroot-pw";
    public static final String WATCH_USER = "itwatch";
    public static final String WATCH_PASSWORD = "itwatch-pw";
    public static final String SUPERADMIN_EMAIL = "superadmin@localhost";
    static final String DB = System.getProperty("it.db", "sensnet_it");
    public static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/" + DB;
    private static final File WORK = new File("target/it-server");

    private static GreenMail mail;
    private static Process payara;

    private SensnetServer() {
    }

    /**
     * Starts everything on the first call; later calls return at once.
     * @return the mail server the application sends to
     */
    public static synchronized GreenMail start() throws Exception {
        if (payara != null) {
            return mail;
        }
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        try (Connection c = db(); Statement s = c.createStatement()) {
            s.execute(new String(Files.readAllBytes(new File(System.getProperty("sensnet.schema")).toPath()), StandardCharsets.UTF_8));
        }
        mail = new GreenMail(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        WORK.mkdirs();
        File rootPw = new File(WORK, "root.password");
        File watchPw = new File(WORK, "watch.password");
        File postboot = new File(WORK, "postboot.asadmin");
        write(rootPw, "AS_ADMIN_USERPASSWORD=" + ROOT_PASSWORD + "\n");
        write(watchPw, "AS_ADMIN_USERPASSWORD=" + WATCH_PASSWORD + "\n");
        write(postboot, "create-file-user --groups root --passwordfile " + rootPw.getAbsolutePath() + " " + ROOT_USER + "\n"
                + "create-file-user --groups watch --passwordfile " + watchPw.getAbsolutePath() + " " + WATCH_USER + "\n");
        File log = new File(WORK, "payara.log");
        payara = new ProcessBuilder("java", "-Djava.awt.headless=true",
                "-Dsensnet.db.url=" + DB_URL, "-Dsensnet.db.user=postgres", "-Dsensnet.db.password=",
                "-Dsensnet.smtp.host=127.0.0.1", "-Dsensnet.smtp.port=" + SMTP_PORT,
                "-Dsensnet.superadmin.email=" + SUPERADMIN_EMAIL, "-Dsensnet.mail.from=sensnet@localhost",
                "-jar", System.getProperty("payara.micro.jar"), "--nocluster",
                "--deploy", System.getProperty("sensnet.war"), "--port", Integer.toString(HTTP_PORT), "--sslport", Integer.toString(HTTPS_PORT),
                "--postbootcommandfile", postboot.getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(SensnetServer::stop));
        long until = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(4);
        while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("ready in")) {
            if (!payara.isAlive() || System.currentTimeMillis() > until) {
                throw new IllegalStateException("Payara Micro did not start, see " + log);
            }
            Thread.sleep(500);
        }
        return mail;
    }

    private static void stop() {
        payara.destroy();
        try {
            payara.waitFor(30, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        mail.stop();
    }

    /**
     * @return a new connection to the test database
     */
    public static Connection db() throws SQLException {
        return DriverManager.getConnection(DB_URL, "postgres", "");
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs a tool's main and gives what it printed on standard output.
     */
    public static String run(Tool tool, String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            tool.main(args);
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString("UTF-8");
        out.print(printed);
        return printed;
    }

    /**
     * A tool's main method.
     */
    public interface Tool {
        void main(String[] args) throws Exception;
    }
}
