/*
 * Multiplies by 100 and rounds to the nearest long, so 19.999 gives 2000 instead of truncating to
 * 1999.
 */
package gr.selratro.crescento.VivaPayments.Services;

/**
 * The gateway takes amounts as whole cents: 12.5 becomes 1250.
 */
public class NumberConversionService {

    public static long GetDigitsFromDouble(double amount) {
        return Math.round(amount * 100);
    }

}
