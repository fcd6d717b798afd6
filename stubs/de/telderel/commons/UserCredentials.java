package de.telderel.commons;

/**
 * Replacement for the maker's commons library, which can't be had: a user name and its password.
 */
public class UserCredentials
{
    private String username;
    private String password;

    public UserCredentials()
    {
    }

    public UserCredentials(String username, String password)
    {
        setUserCredentials(username, password);
    }

    public void setUserCredentials(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }
}
