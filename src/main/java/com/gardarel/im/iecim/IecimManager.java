/*
 * Lazily creates one shared IecimImpl and returns it behind the Iecim interface.
 */
package com.gardarel.im.iecim;

public class IecimManager {
    private static Iecim iecim = null;

    public static Iecim getInstance() {
        if (iecim == null) {
            iecim = new IecimImpl();
        }
        return iecim;
    }

}
