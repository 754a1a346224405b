package nz.co.oblatec.geomastermobile.utilities;

public class StringUitls {

    /**
     * Longer strings become their first 22 characters plus "...", 25 in all.
     */
    public static String limitLength(String string, int oneLineLength){
        String limitedString = string;
        if (string.length() > oneLineLength) {
            limitedString = string.substring(0, 22) + "...";
        }
        return limitedString;
    }
}
