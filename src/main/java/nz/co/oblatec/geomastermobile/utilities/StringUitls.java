package nz.co.oblatec.geomastermobile.utilities;

public class StringUitls {

    /**
     * Longer strings become their first oneLineLength - 3 characters plus "...", oneLineLength in
     * all (22 plus "..." for 25).
     */
    public static String limitLength(String string, int oneLineLength){
        String limitedString = string;
        if (string.length() > oneLineLength) {
            limitedString = string.substring(0, oneLineLength - 3) + "...";
        }
        return limitedString;
    }
}
