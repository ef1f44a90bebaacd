/*
 * Names the subscription product identifiers and builds, on the first call only, one shared list
 * holding the monthly identifier followed by the yearly one; SKU is not put in that list.
 */
package software.renrafen.proxyrack.data;

import java.util.ArrayList;

public class PurchaseItems {
    public static final String YEAR_SKU = "software.renrafen.proxyrack.subscription.yearly";
    public static final String MONTHLY_SKU = "software.renrafen.proxyrack.subscription.monthly";
    public static final String SKU = "android.test.canceled";

    private static ArrayList<String> items;

    public static ArrayList<String> getItems(){
        // Every caller gets the same mutable instance, so a change made by one caller is seen by
        // all.
        if(items == null){
            items = new ArrayList<>();
            items.add(MONTHLY_SKU);
            items.add(YEAR_SKU);
        }
        return items;
    }
}
