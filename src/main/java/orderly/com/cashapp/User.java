/*
 * Static holder for the signed-in user's name, password and promo code.
 */
package orderly.com.cashapp;

public class User {
    static String  userName, userPassword;
    static int promoCode = 0;
}
