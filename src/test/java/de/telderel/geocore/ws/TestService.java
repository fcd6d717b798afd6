/*
 * Starts one backend shared by every test class. start drops and recreates a PostgreSQL database,
 * loads the schema, binds the data source in JNDI and then starts Jetty on a free port. The static
 * fields hold that state, so start must run before target, newUser or query, and its synchronized
 * guard turns later calls into no-ops. query and newUser go straight to the database, while target
 * sends HTTP requests to the deployed webapp.
 */
package de.telderel.geocore.ws;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.InitialContext;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The tests' service: a fresh database made from the shipped schema, bound in JNDI where the code
 * looks it up, and src/main/webapp deployed on Jetty under /geocore as jetty:run deploys it.
 */
public final class TestService
{
    private static final AtomicInteger USERS = new AtomicInteger();
    private static PGSimpleDataSource dataSource;
    private static WebAppContext webapp;
    private static String baseUrl;

    public static synchronized void start() throws Exception
    {
        // Returning early stops the database and server from being rebuilt when several test
        // classes call start in the same JVM.
        if (webapp != null)
            return;
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/postgres", "postgres", "");
             Statement st = c.createStatement())
        {
            // WITH (FORCE) closes other connections to the old database, so the drop does not fail
            // while one of them is open.
            st.execute("DROP DATABASE IF EXISTS georepo_test WITH (FORCE)");
            st.execute("CREATE DATABASE georepo_test");
        }
        dataSource = new PGSimpleDataSource();
        dataSource.setURL("jdbc:postgresql://localhost:5432/georepo_test");
        dataSource.setUser("postgres");
        String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/sql/schema.sql")), StandardCharsets.UTF_8);
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement())
        {
            st.execute(schema);
        }
        new InitialContext().bind("java:comp/env/jdbc/georepoAuthDatasource", dataSource);

        // Port 0 lets the OS choose a free port; the real port is read back once the server has
        // started.
        Server server = new Server(0);
        webapp = new WebAppContext("src/main/webapp", "/geocore");
        // Makes the webapp load classes from the test classpath first, before its own.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        baseUrl = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/geocore";
    }

    public static WebAppContext webapp()
    {
        return webapp;
    }

    public static WebTarget target(String path)
    {
        return ClientBuilder.newClient().target(baseUrl).path(path);
    }

    public static String basic(String username, String password)
    {
        return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stores a user with a name of its own and the password "secret".
     */
    public static String newUser(boolean enabled) throws Exception
    {
        String name = "user" + USERS.incrementAndGet() + "@example.org";
        query("INSERT INTO users (username, email, password, language, enabled) VALUES (?, ?, sha256g('secret'), 'DE', ?)",
                name, name, enabled);
        return name;
    }

    /**
     * @return the first column of the first row, or null when there is none.
     */
    public static Object query(String sql, Object... params) throws Exception
    {
        try (Connection c = dataSource.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
        {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            // execute returns false for an update, so the update count is returned instead, for
            // example 1 after a single-row insert.
            if (!ps.execute())
                return ps.getUpdateCount();
            ResultSet rs = ps.getResultSet();
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
