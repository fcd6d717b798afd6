/*
 * A minimal JAX-RS resource that the tests deploy. GET login and GET logout hand over to
 * LoginProvider, using the servlet context and request injected for each call.
 */
package de.telderel.geocore.ws.example;

import de.telderel.geocore.ws.login.LoginProvider;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The README's example: login and logout of a service guarded by GeorepoAuthenticationFilter.
 */
@Path("/")
public class LoginExampleResource
{
    @Context
    ServletContext ctx;
    @Context
    HttpServletRequest request;

    @GET
    @Path("login")
    @Produces(MediaType.APPLICATION_JSON)
    public Response login(@Context SecurityContext security)
    {
        // The principal name comes from the security context that the filter set; the null last
        // argument leaves the type in the answer unset.
        return LoginProvider.createLoginResponse(ctx, request, security.getUserPrincipal().getName(), null);
    }

    @GET
    @Path("logout")
    public Response logout()
    {
        return LoginProvider.createLogoutResponse(request, "geocore");
    }
}
