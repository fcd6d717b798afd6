/*
 * Unit tests of JWTFactory on its own, with no server: when created tokens expire, how secret and
 * issuer are checked, and how the access-token claim is read.
 */
package de.telderel.geocore.ws.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTVerificationException;

import org.junit.Test;

public class JWTFactoryTest
{
    @Test
    public void createTokenExpiresAfterTheGivenMinutesOrNever()
    {
        // The second value is 60 days in minutes (86400). minutes * 60 still fits in an int, and
        // the 1000L turns the product into a long.
        for (int minutes : new int[] {5, 60 * 24 * 60})
        {
            long expected = System.currentTimeMillis() + minutes * 60 * 1000L;
            long expiry = JWT.decode(new JWTFactory("secret", "issuer").createToken(minutes)).getExpiresAt().getTime();
            // The 5-second tolerance covers the time between computing expected and creating the
            // token.
            assertTrue(Math.abs(expiry - expected) < 5000);
        }
        // Zero minutes means the token has no exp claim at all.
        assertNull(JWT.decode(new JWTFactory("secret", "issuer").createToken(0)).getExpiresAt());
    }

    @Test
    public void verifyTokenAcceptsOnlyItsOwnSecretAndIssuer() throws Exception
    {
        String token = new JWTFactory("secret", "issuer").createToken(0);
        assertTrue(new JWTFactory("secret", "issuer").verifyToken(token));
        // Changing only the secret or only the issuer must make verification throw, not return
        // false.
        for (JWTFactory other : new JWTFactory[] {new JWTFactory("other", "issuer"), new JWTFactory("secret", "other")})
            assertThrows(JWTVerificationException.class, () -> other.verifyToken(token));
    }

    @Test
    public void getAccessTokenReadsTheClaim()
    {
        JWTFactory factory = new JWTFactory("secret", "issuer");
        String withoutClaim = factory.createToken(0);
        factory.setAccessToken("session");
        assertEquals("session", factory.getAccessToken(factory.createToken(0)));
        assertNull(factory.getAccessToken(withoutClaim));
        assertNull(factory.getAccessToken("no token"));
    }
}
