package de.telderel.geocore.ws.auth.filter;

import de.telderel.commons.UserCredentials;
import de.telderel.geocore.ws.auth.OverrideSecurityContext;
import de.telderel.geocore.ws.auth.tools.AuthenticationFilterTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Helper class for authentication of REST requests against the
 * internal Server authentication framework.
 *
 * This filter checks if basic/application authentication is enabled ("ALLOW_BASIC_AUTH").
 * If so, it tries to fetch the user credentials from the HttpServletRequest.
 * If anything went wrong, a 403 (forbidding access) HTTP code is returned. If this authentication
 * tactic is disabled, the request is refused with a 403 HTTP code.
 *
 * In case of a successful authentication the authenticated user is stored in the
 * security context of the request.
 *
 */

public abstract class BasicAuthenticationFilter
        implements ContainerRequestFilter {

    @Context
    ServletContext ctx;

    @Context
    HttpServletRequest httprequest;

    //for OPTIONS method
    public static final String dummyOptionsUser = "dummyOptionsUser";

    /**
     * Any exception from filterBasic, including the one thrown by the base authenticateBasic, is
     * turned into a 403 rather than a server error.
     */
    public void filter(ContainerRequestContext requestContext) throws IOException {

        //check if basic auth is enabled, otherwise refuse request

        try {
            filterBasic(requestContext);
        } catch (Exception e) {
            e.printStackTrace();
            refuseRequest403(requestContext);
        }

    }

    void filterBasic(ContainerRequestContext requestContext) throws Exception {

        System.out.println("Checking basic auth...");

        //fetch user credentials from authorization header
        UserCredentials credentials = null;

        //check if basic auth is enabled as an authentication handler
        String allowBasicAuth = ctx.getInitParameter("ALLOW_BASIC_AUTH");
        // Only the exact string "true" enables basic auth; a missing parameter or any other value,
        // such as "TRUE", refuses the request.
        if (allowBasicAuth != null && allowBasicAuth.equals("true")) {

            credentials = AuthenticationFilterTools.getUserCredentials(httprequest);
            // Subclasses must override authenticateBasic; the base version throws, which filter
            // answers with 403.
            if (credentials != null) {
                //TODO: Action/Log for failed authentication attempts

                authenticateBasic(requestContext, credentials);

            } else {
                //no auth header availble (or at least no basic auth)
                System.out.println("No authentication header was set...");
                //this method enables slim adaptation of this filter for other scenarios/cases
                credentials = handleNoAuthenticationHeader(requestContext, httprequest);
                // A null here yields a 401 carrying a Basic challenge, so the client can retry
                // with credentials. The return keeps checkCredentials from also answering with a
                // 403.
                if (credentials == null) {
                    refuseRequest401(requestContext);
                    return;
                }
            }
        } else {
            //no authentication handler enabled to make use of => disallow access to service
            refuseRequest403(requestContext);
        }


        //check returned credentials and prepare security context
        if (!checkCredentials(requestContext, credentials)) {
            // checkCredentials has already aborted the request with a 403.
            return;
        }

        // Only the presence of a password is logged, never its value.
        System.out.println("BasicAuthenticationFilter, authentication successful for "
                + credentials.getUsername()
                + ":password set=" + ((credentials.getPassword() == null) ? "no" : "yes"));

        //prepare user context and allow further handling
        prepareSecurityContext(requestContext, credentials);
    }

    /**
     * The password must be non-null, or checkCredentials would reject the preflight with a 403.
     */
    private UserCredentials getDummyCredentialsForOptionsMethod() {
        //not required raw pass as request does not contain user content
        //auth is just here to allow preflight checks to go through
        return new UserCredentials(dummyOptionsUser, "dummyOptionsPassword");
    }


    /**
     * The role list comes from getRoles, so subclasses decide the roles; the base class grants
     * none.
     */
    void prepareSecurityContext(ContainerRequestContext requestContext, UserCredentials credentials)
            throws Exception {

        List<String> roles = getRoles();

        //assign those roles also to the rest context
        requestContext.setSecurityContext(new OverrideSecurityContext(credentials.getUsername(), roles, httprequest));

    }

    /**
     * Refuses with 403 when credentials are null, the username is null or empty, or the password
     * is null. An empty password passes.
     */
    boolean checkCredentials(ContainerRequestContext requestContext, UserCredentials credentials) {
        if (credentials == null) {
            refuseRequest403(requestContext);
            return false;
        }

        if (credentials.getUsername() == null || credentials.getUsername().equals("") ||
                credentials.getPassword() == null) {
            refuseRequest403(requestContext);
            return false;
        }

        return true;
    }

    public void authenticateBasic(ContainerRequestContext requestContext, UserCredentials credentials)
            throws Exception {

        throw new UnsupportedOperationException("Invalid authentication filter base class. " +
                "Use a custom filter implementation.");

    }

    /**
     * Hook for requests without a basic auth header. Return credentials to continue, or null to
     * get a 401. OPTIONS requests continue as dummyOptionsUser with the roles from getRoles.
     */
    public UserCredentials handleNoAuthenticationHeader(ContainerRequestContext crc, HttpServletRequest httpRequest)
            throws NotFoundException {
        if (crc.getMethod().equals("OPTIONS")) {
            //special case for OPTIONS methods: allow as certain browsers (chrome) issue CORS preflight checks
            //without authentication
            System.out.println("OPTIONS method called. Allowing...");
            return getDummyCredentialsForOptionsMethod();
        }

        return null;
    }

    void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * true sends a 401 with a WWW-Authenticate challenge and no body; false sends a 403 with a
     * plain text body.
     */
    private static void refuseRequest(ContainerRequestContext requestContext, boolean issueAuthenticationHeader) {
        try {
            if (issueAuthenticationHeader) {
                //issueAuthenticationRequest operation requires authentication details
                // => tell client that authentication with basic auth is possible
                //TODO: Improve better realm mapping
                String authVal = "Basic realm=\"Internal\"";

                requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                        .header(HttpHeaders.WWW_AUTHENTICATE, authVal)
                        .type(MediaType.TEXT_PLAIN)
                        .build());
                System.out.println("Responding 401. Requiring authentication details...");


            } else {

                requestContext.abortWith(Response.status(Response.Status.FORBIDDEN)
                        .entity("Authentication failed. Access denied.")
                        .type(MediaType.TEXT_PLAIN)
                        .build());
                System.out.println("Responding 403. User authentication failed.");

            }
        } catch (Exception e) {
            //do nothing if enhanced failure already sent
            return;
        }
    }

    static void refuseRequest401(ContainerRequestContext requestContext) {
        refuseRequest(requestContext, true);
    }

    static void refuseRequest403(ContainerRequestContext requestContext) {
        refuseRequest(requestContext, false);
    }

    void destroy() {
    }

    /**
     * Retrieve the set of assigned roles to a user.
     *
     * @return A list of Strings representing roles
     */
    public ArrayList<String> getRoles() throws Exception {
        //returning list with zero role for anonymous access
        // Anonymous access gets an empty list, not null.
        return new ArrayList<String>();
    }
}
