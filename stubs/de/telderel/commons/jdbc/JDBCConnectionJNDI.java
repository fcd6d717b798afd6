package de.telderel.commons.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Replacement for the maker's commons library, which can't be had: a connection from the DataSource
 * bound in JNDI under java:comp/env/ + name, which remembers the statements it hands out.
 */
public class JDBCConnectionJNDI
{
    private final Connection connection;
    private final List<Statement> statements = new ArrayList<>();

    public JDBCConnectionJNDI(String name) throws NamingException, SQLException
    {
        DataSource dataSource = (DataSource) new InitialContext().lookup("java:comp/env/" + name);
        connection = dataSource.getConnection();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        PreparedStatement ps = connection.prepareStatement(sql);
        statements.add(ps);
        return ps;
    }

    public boolean execute(String sql) throws SQLException
    {
        Statement statement = connection.createStatement();
        statements.add(statement);
        return statement.execute(sql);
    }

    /**
     * Closes every statement handed out and the connection; failures are only logged.
     */
    public void closeAll()
    {
        List<AutoCloseable> resources = new ArrayList<>(statements);
        resources.add(connection);
        for (AutoCloseable resource : resources)
        {
            try
            {
                resource.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        statements.clear();
    }
}
