/*
 * Manages login sessions kept in the jdbc/georepoAuthDatasource database. createSession checks a
 * name and password against public.users, stores a new random session id for the user and stamps
 * the last login. getAndRenewLoggedInUser turns an unexpired session id back into credentials and
 * moves its expiry forward, and destroySession expires or deletes it. Each method opens its own
 * JNDI connection and closes it in a finally block, so calls share no state beyond the static
 * random source.
 */
package de.telderel.geocore.ws.auth.tools;

import de.telderel.commons.UserCredentials;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.AuthenticationException;

import org.apache.commons.lang3.RandomStringUtils;

public class AuthenticationTools {

    /**
     * A single strong random generator feeds every session id made by createSessionId.
     */
    private static final SecureRandom SESSION_RANDOM = new SecureRandom();

    public static String createSession(String userName, String userPass) throws Exception {
        String sessionId = null;

        JDBCConnectionJNDI jdbcAuth = null;


        try{
            jdbcAuth=new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");

            System.out.println("Attempting to create session for " + userName + " | pass?=" + ((userPass!=null)?"yes":"no"));

            //check user credentials
            String sql="SELECT 1 FROM public.users where lower(username)=lower(?) and enabled=true and password=sha256g(?)";
            // The name is matched case-insensitively and only enabled accounts count; the password
            // is handed to the database function sha256g and compared there, so no hashing happens
            // in this method.
            PreparedStatement ps = jdbcAuth.prepareStatement(sql);
            ps.setString(1, userName);
            ps.setString(2, userPass);

            ResultSet rs = ps.executeQuery();

            // No row means a wrong name, a wrong password or a disabled account; the catch below
            // logs this exception and rethrows it, and no session row is written.
            if (!rs.next()) {
                throw new AuthenticationException("Login of user failed.");
            }

            // The id is made only after the credential check passes; the row below stores userName
            // exactly as given, not in the case held in public.users, and sets no expiry column.
            sessionId = createSessionId();

            //create session
            String sessionSql = "INSERT INTO public.session_store (sessionid, username) VALUES(?, ?)";
            PreparedStatement ps1 = jdbcAuth.prepareStatement(sessionSql);
            ps1.setString(1, sessionId);
            ps1.setString(2, userName);
            ps1.execute();

            //update last login
            String lastLoginSql = "UPDATE public.users SET lastlogin=timezone('utc'::text, now()) WHERE lower(username)=lower(?) and enabled=true and password=sha256g(?)";
            // Repeats the credential predicate, so lastlogin is stamped in UTC only on the enabled
            // row that matched above.
            PreparedStatement ps2 = jdbcAuth.prepareStatement(lastLoginSql);
            ps2.setString(1, userName);
            ps2.setString(2, userPass);
            ps2.executeUpdate();

            System.out.println("Authenticating " + userName +"... successful!");

        } catch (Exception e) {
            System.out.println("Authenticating " + userName +"... failed!");
            e.printStackTrace();
            throw e;
        } finally {
            if(jdbcAuth!=null){
                jdbcAuth.closeAll();
                jdbcAuth = null;
            }
        }

        // Always non-null here, because every way out of the try without an id goes through the
        // rethrow.
        return sessionId;
    }

    public static boolean destroySession(String sessionId, boolean remove) throws Exception {

        JDBCConnectionJNDI jdbcMeta = null;

        try{
            jdbcMeta=new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");

            //expire the session, or delete it entirely
            String sql= "UPDATE session_store SET expires=timezone('utc'::text, now()) WHERE sessionid=?;";
            // With remove=false the row is kept but its expiry becomes the current UTC time, so
            // the expires>now check in getAndRenewLoggedInUser rejects it at once; with
            // remove=true the row is deleted.
            if(remove){
                sql= "DELETE FROM session_store WHERE sessionid = ?;";
            }
            PreparedStatement ps = jdbcMeta.prepareStatement(sql);
            ps.setString(1, sessionId);
            ps.execute();

        } catch (Exception e) {
            // Failures are only logged; the method reports true either way, so callers cannot tell
            // whether the row changed.
            e.printStackTrace();
            System.out.println("Removing session id from session store failed. Expiring session anyway.");
            return true;
        } finally {
            if(jdbcMeta!=null){
                jdbcMeta.closeAll();
            }
        }

        return true;
    }

    public static UserCredentials getAndRenewLoggedInUser(String sessionid) throws Exception {
        System.out.println("Checking provided session id.");

        //check if session id exists and renew expiration date if so
        if(sessionid==null){
            // A null id returns null without opening a connection.
            return null;
        }

        JDBCConnectionJNDI jdbcMeta = null;
        ResultSet rs = null;
        // Minutes added on each successful lookup; with 20 the update below sets expires to now
        // plus the interval '20 minutes', in UTC.
        int sessionLength = 20;

        try{
            jdbcMeta=new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");

            //look up a session that has not expired yet
            String sql= "SELECT * FROM session_store WHERE sessionid=? AND expires>timezone('utc'::text, now())";
            PreparedStatement ps = jdbcMeta.prepareStatement(sql);
            ps.setString(1, sessionid);
            rs = ps.executeQuery();

            // An unknown id and an id whose expiry is at or before now both give no row and a null
            // result.
            if(!rs.next()){
                return null;
            } else {
                UserCredentials credentials = new UserCredentials();
                // A session carries no password, so an empty string is stored next to the username
                // read from the row.
                credentials.setUserCredentials(rs.getString("username"), "");

                //renew session entry as user has logged in
                String sql2 = "UPDATE session_store SET expires=timezone('utc'::text, "
                        + "(now() + ((" + sessionLength + " || ' minutes'::text))::interval)) WHERE sessionid=?";

                // Each valid lookup slides the expiry forward, so a session stays alive while it
                // is used at least once every sessionLength minutes.
                PreparedStatement ps2 = jdbcMeta.prepareStatement(sql2);
                ps2.setString(1, sessionid);
                ps2.executeUpdate();

                return credentials;
            }


        } catch (Exception e) {
            // Any database error is treated like an invalid session and gives null instead of an
            // exception.
            e.printStackTrace();
            System.out.println("Look up for session id failed. Session id not valid.");
            return null;
        } finally {
            if (jdbcMeta!=null){
                jdbcMeta.closeAll();
            }
        }

    }

    /**
     * Gives 32 characters drawn only from letters and digits; a start and end of 0 let the library
     * use its default character range before that filter.
     */
    private static String createSessionId() {
        //alphanumeric session id from a cryptographically strong source
        return RandomStringUtils.random(32, 0, 0, true, true, null, SESSION_RANDOM);
    }

    public static void main(String[] args) throws Exception {
    }
}
