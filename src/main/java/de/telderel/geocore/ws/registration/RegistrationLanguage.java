/*
 * Maps a language code onto one of the supported registration languages and returns its name,
 * falling back to EN_US.
 */
package de.telderel.geocore.ws.registration;

public enum RegistrationLanguage
{
    DE,
    EN_GB,
    EN_US,
    ES,
    FR;

    public static String getRegistrationLanguage(String pLanguage)
    {
        try
        {
            // valueOf matches constant names exactly and case-sensitively, so "DE" yields "DE"
            // while "de" or "de-DE" throws and falls back.
            RegistrationLanguage registrationLanguage = RegistrationLanguage.valueOf(pLanguage);

            if(registrationLanguage != null)
            {
                return registrationLanguage.toString();
            }
            else
            {
                return RegistrationLanguage.EN_US.toString();
            }
        }
        catch(IllegalArgumentException iae)
        {
            return RegistrationLanguage.EN_US.toString();
        }
    }
}
