/*
 * Reads and updates rows of the users table behind the JNDI data source
 * jdbc/georepoAuthDatasource, covering lookup, registration, confirmation, password reset,
 * disabling and settings changes. Every method is static, opens its own JDBCConnectionJNDI and
 * calls closeAll in a finally block, so calls share no connection or state. Registration takes two
 * steps: createUser stores a row with a random secret and returns that secret, and
 * confirmUserRegistration enables the row only when the email and that secret match. Password
 * reset also takes two steps: setPasswordResetSecret stores a secret and a client app, and
 * resetPassword consumes the secret and returns that app. The three lookup methods only see rows
 * with enabled=true.
 */
package de.telderel.geocore.ws.repository;

import de.telderel.geocore.ws.registration.RegistrationLanguage;
import de.telderel.commons.dto.User;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.geocore.ws.registration.UserRegistrationDetails;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

import org.apache.commons.lang3.RandomStringUtils;

public class UserRepository {

  /**
   * Gets the userid for a given username.
   */
  public static Integer getUserId(String username) {
    JDBCConnectionJNDI jdbc = null;

    try {
      jdbc = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
      Integer userid = null;
      ResultSet rs = null;
      // lower() on both sides makes the match case-insensitive. Disabled users are never found.
      String idSql = "SELECT id FROM users WHERE lower(username)=lower(?) AND enabled=true;";
      System.out.println(idSql);

      PreparedStatement ps = jdbc.prepareStatement(idSql);
      ps.setString(1, username);
      rs = ps.executeQuery();
      if (rs.next()) {
        userid = rs.getInt(1);
      }

      // Stays null when no enabled user matches, so callers must handle a null Integer rather than
      // 0.
      return userid;
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure, including the data source lookup, is rethrown unchecked, and the original
      // exception is only printed, not attached.
      throw new RuntimeException("Could not get userid for user " + username + ".");
    } finally {
      if (jdbc != null) {
        jdbc.closeAll();
        jdbc = null;
      }
    }
  }
  
  public static Optional<User> getUser(String username) {
    JDBCConnectionJNDI jdbc = null;

    try {
      // The IllegalArgumentException lands in the catch below, so a null username surfaces as a
      // RuntimeException like any database error.
      if (username == null) {
        throw new IllegalArgumentException();
      }
      
      jdbc = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
      String sql = "SELECT id, username, email, language FROM users WHERE lower(username)=lower(?) AND enabled=true;";
      PreparedStatement ps = jdbc.prepareStatement(sql);
      ps.setString(1, username);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        User user = new User();
        user.setId(rs.getInt("id"));
        user.setEmail(rs.getString("email"));
        user.setName(rs.getString("username"));
        user.setLanguage(RegistrationLanguage.getRegistrationLanguage(rs.getString("language")));
        // Only the first row is read, so this yields at most one user.
        return Optional.ofNullable(user);
      }

      return Optional.empty();
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("Could not get user for username " + username + ".");
    } finally {
      if (jdbc != null) {
        jdbc.closeAll();
        jdbc = null;
      }
    }
  }

  /**
   * Creates a new user. User registration attribute must be confirmed later.
   */
  public static String createUser(UserRegistrationDetails registrationDetails) throws IOException {
    JDBCConnectionJNDI jdbc = null;

    try {
      jdbc = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");

      String insertSql =
          "INSERT INTO users (organisation, password, username, name, surname, email, regsecret, language, clientapp) VALUES(?, sha256g(?), ?, ?, ?, ?, ?, ?, ?)";
      System.out.println(insertSql);

      // The secret is generated before the insert and returned to the caller, who must deliver it
      // for confirmUserRegistration, which checks it against the stored regsecret.
      String registrationSecret = createAlphanumericSecret();
      PreparedStatement ps = jdbc.prepareStatement(insertSql);
      ps.setString(1, registrationDetails.getOrganisation());
      // The raw password is passed to the database function sha256g, so the stored value is
      // computed in SQL rather than in Java.
      ps.setString(2, registrationDetails.getPassword());
      // The username column is filled from the email, so lookups by username match the registered
      // email address.
      ps.setString(3, registrationDetails.getEmail());
      ps.setString(4, registrationDetails.getFirstName());
      ps.setString(5, registrationDetails.getLastName());
      ps.setString(6, registrationDetails.getEmail());
      ps.setString(7, registrationSecret);
      ps.setString(8, RegistrationLanguage.getRegistrationLanguage(registrationDetails.getLanguage()));
      ps.setString(9, registrationDetails.getClientApp());
      ps.execute();

      return registrationSecret;
    } catch (SQLException e) {
      e.printStackTrace();

      // The driver's error text decides the outcome: a unique-key clash becomes a
      // duplicate-registration IOException, a null-column violation becomes an incomplete-details
      // IOException, and anything else escapes as InternalError.
      if (e.getMessage().contains("duplicate key value violates unique constraint")) {
        throw new IOException("Username or email is already registered: " + registrationDetails.getEmail() + ".");
      }
      if (e.getMessage().contains("null value in column")) {
        throw new IOException("Registration details not complete.");
      }
      throw new InternalError(e.getCause());
    } catch (Exception e) {
      e.printStackTrace();
      throw new IOException("Could not create user " + registrationDetails.getEmail() + ".");
    } finally {
      if (jdbc != null) {
        jdbc.closeAll();
      }
      
      jdbc = null;
    }
  }

  public static List<User> getUsersById(List<Integer> userIds) {
    JDBCConnectionJNDI jdbcMeta = null;
    List<User> users = new ArrayList<>();
    
    // Returns an empty, mutable list without touching the database when there is nothing to look
    // up.
    if (userIds == null || userIds.isEmpty()) {
      return users;
    }
    
    try {
      jdbcMeta = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");

      String sql = "SELECT id, email, username, language FROM users WHERE id IN (?) AND enabled=true;";

      // the ids are inlined, as the IN clause takes a variable number of values
      String sqlIN = userIds.stream()
          .map(x -> String.valueOf(x))
          .collect(Collectors.joining(",", "(", ")"));

      // For ids [3, 7] the joined text is (3,7) and the clause becomes id IN (3,7), leaving no
      // parameters to bind on the prepared statement.
      sql = sql.replace("(?)", sqlIN);

      PreparedStatement ps = jdbcMeta.prepareStatement(sql);
      ResultSet rs = ps.executeQuery();
      // Rows come back in whatever order the database chooses, and unknown or disabled ids are
      // simply missing, so the result can be shorter than the input list.
      while (rs.next()) {
        User user = new User();
        user.setId(rs.getInt("id"));
        user.setEmail(rs.getString("email"));
        user.setName(rs.getString("username"));
        user.setLanguage(RegistrationLanguage.getRegistrationLanguage(rs.getString("language")));
        users.add(user);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // The cause is printed but not attached to the InternalError.
      throw new InternalError();
    } finally {
      if (jdbcMeta != null) {
        jdbcMeta.closeAll();
        jdbcMeta = null;
      }
    }

    return users;
  }

  /**
   * Enables user after user has submitted registration secret.
   */
  public static void confirmUserRegistration(String email, String registrationSecret) throws IOException {
    JDBCConnectionJNDI jdbc = null;

    try {
      jdbc = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
      
      String sql = "SELECT count(*) FROM users WHERE lower(email)=lower(?) and regsecret=?;";
      PreparedStatement countStmt = jdbc.prepareStatement(sql);
      countStmt.setString(1, email);
      countStmt.setString(2, registrationSecret);
      ResultSet rs = countStmt.executeQuery();
      
      int count = 0;
      if (rs.next()) {
        count = rs.getInt(1);
      }
      
      // Exactly one row must carry this email and secret: zero means the secret is wrong or
      // already used, and more than one is refused as well. This IOException is caught below and
      // rethrown with the generic message.
      if (count != 1) {
        throw new IOException("Invalid registration details.");
      }

      // Clearing regsecret in the same update makes the secret single-use, because later checks
      // compare against it.
      String updateSql =
          "UPDATE users SET enabled=true, regsecret=null, confirmedat=now() WHERE lower(email)=lower(?) and regsecret=?;";
      System.out.println(updateSql);

      PreparedStatement ps = jdbc.prepareStatement(updateSql);
      ps.setString(1, email);
      ps.setString(2, registrationSecret);
      ps.executeUpdate();
      
      // The first count statement is re-run with its original parameters. After a successful
      // update no row should still hold this email and secret, so any nonzero recount counts as
      // failure.
      ResultSet recountRs = countStmt.executeQuery();
      
      int recount = 0;
      if (recountRs.next()) {
        recount = recountRs.getInt(1);
      }
      
      if (recount != 0) {
        System.out.println("ccount is " + recount + ".");
        throw new IOException("Confirmation could not be completed successfully.");
      }
    } catch (SQLException e) {
      e.printStackTrace();
      throw new InternalError(e.getCause());
    } catch (Exception e) {
      e.printStackTrace();
      throw new IOException("Could not confirm user registration" + email + ".");
    } finally {
      if (jdbc != null) {
        jdbc.closeAll();
        jdbc = null;
      }
    }
  }
  
  public static String setPasswordResetSecret(final int userid, final String clientapp) throws IOException {
    JDBCConnectionJNDI jdbc = null;
    
    try {
      jdbc = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
      // Each call stores a fresh secret and overwrites any earlier one, so only the latest secret
      // issued for a user works.
      String secret = createAlphanumericSecret();
      
      String sql = "UPDATE users SET pwresetsecret=?, pwresetapp=? WHERE id=?;";
      PreparedStatement ps = jdbc.prepareStatement(sql);
      ps.setString(1, secret);
      ps.setString(2, clientapp);
      ps.setInt(3, userid);
      // executeUpdate returns the number of changed rows, so an unknown id gives 0.
      int count = ps.executeUpdate();
      
      // InternalError is an Error, not an Exception, so it passes the catch blocks below
      // unchanged.
      if (count != 1) {
        throw new InternalError("Setting password reset secret failed.");
      }
      return secret;
    }catch (SQLException e) {
      e.printStackTrace();
      throw new InternalError(e.getCause());
    } catch (Exception e) {
      e.printStackTrace();
      throw new IOException("Setting password reset secret failed..");
    } finally {
      if (jdbc != null) {
        jdbc.closeAll();
        jdbc = null;
      }
    }
  }
  
  public static String resetPassword(final String newPassword, final String passwordResetSecret, final String email) throws IOException {
    JDBCConnectionJNDI jdbc = null;
    
    try {
      jdbc = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
      
      String sql = "SELECT count(*) FROM users WHERE pwresetsecret=? AND lower(email)=lower(?);";
      PreparedStatement countStmt = jdbc.prepareStatement(sql);
      countStmt.setString(1, passwordResetSecret);
      countStmt.setString(2, email);
      ResultSet rs = countStmt.executeQuery();
      
      int count = 0;
      if (rs.next()) {
        count = rs.getInt(1);
      }
      
      // The NotFoundException is caught by the generic catch below, so the caller only sees an
      // IOException.
      if (count != 1) {
        System.out.println("Reset password failed. There is no entry that matches mail " + email 
            + " and the given secret.");
        throw new NotFoundException("Reset password failed.");
      }
      
      //set password and reset password reset secret
      String updateSql = "UPDATE users SET password=sha256g(?), pwresetsecret=? WHERE pwresetsecret=? and lower(email)=lower(?) RETURNING pwresetapp;";
      PreparedStatement updatePs = jdbc.prepareStatement(updateSql);
      updatePs.setString(1, newPassword);
      // Binding null clears pwresetsecret, so the reset secret works only once.
      updatePs.setString(2, null);
      updatePs.setString(3, passwordResetSecret);
      updatePs.setString(4, email);
      // executeQuery is used because RETURNING makes the update yield a row holding the pwresetapp
      // stored by setPasswordResetSecret, and that value is returned to the caller.
      ResultSet updateRs = updatePs.executeQuery();
      updateRs.next();
      return updateRs.getString("pwresetapp");
    }catch (SQLException e) {
      e.printStackTrace();
      throw new InternalError(e.getCause());
    } catch (Exception e) {
      e.printStackTrace();
      throw new IOException("Reset password failed.");
    } finally {
      if (jdbc != null) {
        jdbc.closeAll();
        jdbc = null;
      }
    }
  }
  
  /**
   * Sets enabled to false for the given user id, replaces the
   * username with a placeholder and removes the email address
   * of the user.
   * @param userid Id of the user to be deleted.
   */
  public static void disableUser(int userid) {
    JDBCConnectionJNDI jdbc = null;
    
    try {
      jdbc = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");

      // Math.random()*10000 rounded gives a number from 0 to 10000, e.g. removed4271, and this
      // value replaces the stored username.
      String removedUsername = "removed" + Math.round(Math.random()*10000);
      String sql = "UPDATE users SET enabled=false, username=?, email=null, disabledat=now() WHERE id=?;";
      PreparedStatement ps = jdbc.prepareStatement(sql);
      ps.setString(1, removedUsername);
      ps.setInt(2, userid);
      ps.executeUpdate();
    }catch (Exception e) {
      System.out.println("Updating user failed.");
      e.printStackTrace();
      // Every failure, including a connection failure, is reported as InternalError. No row count
      // is checked, so an unknown id completes without error.
      throw new InternalError("User account should have been deleted but might have failed!");
    }finally {
      if (jdbc != null) {
        jdbc.closeAll();
        jdbc = null;
      }
    }
  }
  
  public static void saveUser(int userid, RegistrationLanguage registrationLanguage) {
    JDBCConnectionJNDI jdbc = null;
    
    try {
      jdbc = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
      
      String sql = "UPDATE users SET language=? WHERE id=?;";
      PreparedStatement ps = jdbc.prepareStatement(sql);
      // The enum's toString() value is stored, and a null language throws inside the try and ends
      // as InternalError.
      ps.setString(1, registrationLanguage.toString());
      ps.setInt(2, userid);
      ps.executeUpdate();
    }catch (Exception e) {
      System.out.println("Updating user failed.");
      e.printStackTrace();
      throw new InternalError("Updating user failed.");
    }finally {
      if (jdbc != null) {
        jdbc.closeAll();
      }
    }
  }
  
  public static void incrementAllowedWorkspaceCount(User user) {
    JDBCConnectionJNDI jdbc = null;
    
    try {
      jdbc = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");
      
      // The database increments the count within one statement, so no value is read into Java
      // first. The id is concatenated into the SQL, which runs through execute instead of a
      // prepared statement.
      String sql = "UPDATE users SET allowedworkspacecount=allowedworkspacecount+1 WHERE id=" + user.getId() + ";";
      jdbc.execute(sql);
    }catch (Exception e) {
      System.out.println("Updating user failed.");
      e.printStackTrace();
      throw new InternalError("Updating user failed.");
    }finally {
      if (jdbc != null) {
        jdbc.closeAll();
      }
    }
  }
  
  private static String createAlphanumericSecret() {
    // Produces 128 characters limited to letters and digits, drawn from a new SecureRandom on each
    // call. The same generator supplies both registration and password reset secrets.
    return RandomStringUtils.random(128, 0, 0, true, true, null, new SecureRandom());
  }
}
