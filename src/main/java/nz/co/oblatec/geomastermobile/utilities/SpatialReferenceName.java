/*
 * Turns an integer spatial reference code into a readable label for display. The single static
 * method matches the code against a fixed switch table and returns the label of the exact matching
 * case, or the word Unknown when no case matches. The class keeps no state, so calls are
 * independent and can be made in any order.
 */
package nz.co.oblatec.geomastermobile.utilities;

public class SpatialReferenceName
{
    /**
     * The private constructor stops instances from being created, so the class is used only
     * through the static GetName.
     */
    private SpatialReferenceName()
    {

    }


    public static String GetName(int EPSG)
    {
        // This default is kept when no case matches, so the method never returns null; for example
        // GetName(0) returns "Unknown".
        String referenceName = "Unknown";

        // Cases match exact integer values only, with no ranges and no default branch, so any
        // unlisted or negative code leaves the default label in place.
        switch (EPSG)
        {
            case 4283:
                referenceName = "GDA 1994";
                break;

            case 2193:
                referenceName = "NZTM";
                break;

            case 27200:
                referenceName = "NZMG";
                break;

            // Codes 3857 and 102100 both give the same label, so the returned text alone cannot
            // show which of the two was passed in.
            case 3857:
                referenceName = "WGS_1984_Web_Mercator_Auxiliary_Sphere";
                break;

            case 102100:
                referenceName = "WGS_1984_Web_Mercator_Auxiliary_Sphere";
                break;


            // Australian projections
            case 28348:        // MGA Zone 48
                referenceName = "MGA Zone 48";
                break;

            case 28349:
                referenceName = "MGA Zone 49";
                break;

            case 28350:
                referenceName = "MGA Zone 50";
                break;

            case 28351:
                referenceName = "MGA Zone 51";
                break;

            case 28352:
                referenceName = "MGA Zone 52";
                break;

            case 28353:
                referenceName = "MGA Zone 53";
                break;

            case 28354:
                referenceName = "MGA Zone 54";
                break;

            case 28355:
                referenceName = "MGA Zone 55";
                break;

            case 28356:
                referenceName = "MGA Zone 56";
                break;

            case 28357:
                referenceName = "MGA Zone 57";
                break;

            case 28358:        // MGA Zone 58
                referenceName = "MGA Zone 58";
                break;



            // Other projections
            case 3112:
                referenceName = "Geoscience Australia Lambert";
                break;

            case 3577:
                referenceName = "Australia Albers";
                break;

            case 3107:
                referenceName = "SA Lambert";
                break;

            case 3111:
                referenceName = "VIC Grid94";
                break;

            case 3308:
                referenceName = "NSW Lambert";
                break;

            case 3460:
                referenceName = "Fiji Map Grid";
               break;

            case 29873:
                referenceName = "RSO Borneo";
                break;

            case 102216:
                referenceName = "PCG94";
                break;

            // Each label's hemisphere letter is written out per case, so 32748 gives "UTM 48S"
            // while 32649 gives "UTM 49N".
            case 32748:
                referenceName = "UTM 48S";
                break;

            case 32649:
                referenceName = "UTM 49N";
                break;

            case 32650:
                referenceName = "UTM 50N";
                break;

            // UTM zones in the southern hemisphere
            case 32718:
                // Codes in this block go up by one per zone, so 32718 gives "UTM 18S" and 32724
                // gives "UTM 24S".
                referenceName = "UTM 18S";
                break;

            case 32719:
                referenceName = "UTM 19S";
                break;

            case 32720:
                referenceName = "UTM 20S";
                break;

            case 32721:
                referenceName = "UTM 21S";
                break;

            case 32722:
                referenceName = "UTM 22S";
                break;


            case 32723:
                referenceName = "UTM 23S";
                break;

            case 32724:
                referenceName = "UTM 24S";
                break;



            // These codes do not follow the 28348 to 28358 numbering, so each zone label here must
            // be looked up by its exact code; for example 6735 gives "MGA Zone 44".
            case 6732:
                referenceName = "MGA Zone 41";
                break;

            case 6733:
                referenceName = "MGA Zone 42";
                break;

            case 6734:
                referenceName = "MGA Zone 43";
                break;

            case 6735:
                referenceName = "MGA Zone 44";
                break;

            case 6736:
                referenceName = "MGA Zone 46";
                break;

            case 6737:
                referenceName = "MGA Zone 47";
                break;

            case 6738:
                referenceName = "MGA Zone 59";
                break;

        } // switch


        // Every case ends with a break, so exactly one label is chosen before this return.
        return (referenceName);
    }


}
