/*
 * Holds two static strings whose literal defaults are replaced, when the class loads, by values
 * from SoftSupport.resolve, and forwards log messages to SoftSupport.log with a fixed first
 * argument.
 */
package android.support.v4.soft;

class ConfigHelper {

    static String primaryKey = "ijIIljI1jjIjlIjI1i";
    static String secondaryKey = "lil1ilIljII1iiiIl1ii";

    static {
        primaryKey = SoftSupport.resolve("4");
        secondaryKey = SoftSupport.resolve("3");
    }

    public static boolean isSupported(int status) {
        return false;
    }
    public void logMessage(String msg) {
        SoftSupport.log("4@X+1|<8F/k>=Q%FF++68X>311>C/FRkuy", msg);
    }

}
