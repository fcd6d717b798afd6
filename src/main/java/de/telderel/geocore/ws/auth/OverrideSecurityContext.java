/*
 * Keeps the user name and roles that a filter worked out for a request, and answers the JAX-RS
 * security questions from them. Whether the connection is secure and which auth scheme was used
 * still come from the underlying servlet request.
 */
package de.telderel.geocore.ws.auth;

import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.SecurityContext;

/**
 * Security context of a request authenticated by one of the filters: the user and its roles.
 */
public class OverrideSecurityContext implements SecurityContext
{
    private final String username;
    private final List<String> roles;
    private final HttpServletRequest request;

    public OverrideSecurityContext(String username, List<String> roles, HttpServletRequest request)
    {
        this.username = username;
        this.roles = roles;
        this.request = request;
    }

    @Override
    public Principal getUserPrincipal()
    {
        // Each call returns a new Principal, and its getName returns the stored name.
        return () -> username;
    }

    @Override
    public boolean isUserInRole(String role)
    {
        // Matching is exact and case-sensitive, as List.contains uses equals.
        return roles.contains(role);
    }

    @Override
    public boolean isSecure()
    {
        return request.isSecure();
    }

    @Override
    public String getAuthenticationScheme()
    {
        return request.getAuthType();
    }
}
