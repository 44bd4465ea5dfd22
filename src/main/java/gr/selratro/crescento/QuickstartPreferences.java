/*
 * Holds two public string constants for the token-sent and registration-complete keys.
 */
package gr.selratro.crescento;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
