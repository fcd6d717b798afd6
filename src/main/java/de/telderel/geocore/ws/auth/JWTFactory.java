package de.telderel.geocore.ws.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

public class JWTFactory
{
    private String secret;
    private String issuer;
    private String accessToken;

    private static String ACCESS_TOKEN_IDENTIFIER = "atn";

    /**
     * @param secret : A unique secre, only known to the token creating server.
     * @param issuer : the issuer set in and required of a token
     */
    public JWTFactory(String secret, String issuer)
    {
        this.secret = secret;
        this.issuer = issuer;
    }

    /**
     * Set an access token that shall be added to a JWT token.
     * @param authorizationToken
     */
    public void setAccessToken(String authorizationToken)
    {
        this.accessToken = authorizationToken;
    }

    /**
     * Creates a JWT session token with an expiration date depending on the provided time in minutes and with the information provided on construction.
     * @param validityMins : If greater 0 adds an expiration date, otherwise skips expiration date.
     * @return the token in String format
     */
    public String createToken(int validityMins)
    {
        String jwtToken = null;
        Date expirationDate = null;

        if(validityMins>0)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis()+validityMins*60*1000L);

            expirationDate = cal.getTime();
        }

        try
        {
            //Create HS256 signer algorithm with secret
            Algorithm algorithm = Algorithm.HMAC256(secret);
            //Create the JWT token with issue and expiration
            JWTCreator.Builder builder = JWT.create().withIssuer(issuer);
            if(expirationDate!=null)
                builder.withExpiresAt(expirationDate);
            // Add access token, if set
            if(accessToken!=null)
                builder.withClaim(ACCESS_TOKEN_IDENTIFIER, accessToken);

            jwtToken = builder.sign(algorithm);
        }
        catch (UnsupportedEncodingException exception){
            //UTF-8 encoding not supported
            exception.printStackTrace();
        } catch (JWTCreationException exception){
            //Invalid Signing configuration / Couldn't convert Claims.
            exception.printStackTrace();
        }

        if(jwtToken == null)
            throw new IllegalArgumentException("No token was created due to incorrect claims.");

        return jwtToken;
    }

    /**
     * Verifies a JWT token.
     * @param jwtToken
     * @return true, if verification was successfull, false otherwise
     * @throws Exception if verification failed due to signatur check or expiration test
     */
    public boolean verifyToken(String jwtToken) throws Exception
    {
        if(jwtToken==null)
            return false;

        Algorithm algorithm = Algorithm.HMAC256(secret);
        JWTVerifier verifier = JWT.require(algorithm)
                .withIssuer(issuer)
                .build();
        verifier.verify(jwtToken);

        return true;
    }

    /**
     * Returns the value of an item, if provided in the JWT token.
     * @param jwtToken
     * @return item value, if provided by the JWT token, null otherwise.
     */
    public String getAccessToken(String jwtToken)
    {
        try
        {
            DecodedJWT jwt = JWT.decode(jwtToken);
            Claim accessTokenClaim = jwt.getClaim(ACCESS_TOKEN_IDENTIFIER);
            if(accessTokenClaim.isNull())
                return null;
            return accessTokenClaim.asString();
        }
        catch (JWTDecodeException exception)
        {
            //Invalid token
        }
        return null;
    }

    public static void main(String[] args)
    {
    }

}
