/*
 * Picks a display unit for byte values using decimal steps of 1000 and divides values into that
 * unit. The unit labels come from string resources and are kept in static fields that every
 * construction overwrites. Conversion matches units by comparing against these same strings, so an
 * instance must be built before converting.
 */
package lk.dialog.wifi.Usage;

import android.content.Context;

import lk.dialog.wifi.R;

public class ScaleHelper {
    private static final double BASE = 1000.0;
    private static final double KB = BASE;
    private static final double MB = BASE * BASE;
    private static final double GB = BASE * BASE * BASE;
    private static final double TB = BASE * BASE * BASE * BASE;
    private static String byteUnit;
    private static String kilobyteUnit;
    private static String megabyteUnit;
    private static String gigabyteUnit;
    private static String terabyteUnit;
    private Context mContext;

    public ScaleHelper(Context ctx) {
        mContext = ctx;

        byteUnit = mContext.getResources().getString(R.string.bite);
        kilobyteUnit = mContext.getResources().getString(R.string.kilobyte);
        megabyteUnit = mContext.getResources().getString(R.string.megabyte);
        gigabyteUnit = mContext.getResources().getString(R.string.gigabyte);
        terabyteUnit = mContext.getResources().getString(R.string.terabyte);
    }

    /**
     * Sums rows 0 and 1 at each index and scales by the largest sum; the result is never bytes or
     * terabytes, e.g. a peak of 2,500,000 gives megabytes and 400 gives kilobytes.
     */
    public String getScaleForData(double data[][]) {
        String units = kilobyteUnit;

        double maxUsage = 0;
        for (int i = 0; i < data[0].length; i++) {
            double usage = data[0][i] + data[1][i];

            if (usage > maxUsage) {
                maxUsage = usage;
            }
        }

        if (maxUsage < MB) {
            units = kilobyteUnit;
        } else if (maxUsage >= MB && maxUsage < GB) {
            units = megabyteUnit;
        } else if (maxUsage >= GB) {
            units = gigabyteUnit;
        }

        return units;
    }

    public String getScaleForData(double data) {
        String units = byteUnit;

        if (data > KB && data < MB) {
            units = kilobyteUnit;
        } else if (data >= MB && data < GB) {
            units = megabyteUnit;
        } else if (data >= GB) {
            units = gigabyteUnit;
        }

        return units;
    }

    /**
     * Converts in place and returns the same array; each row is walked for the length of row 0.
     */
    public double[][] doConversion(double data[][], String units) {
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[0].length; j++) {
                data[i][j] = doConversion(data[i][j], units);
            }
        }

        return data;
    }

    /**
     * Any unit other than kilo, mega, giga or tera, such as the byte label, returns the value
     * unchanged; e.g. 2,500,000 converted to megabytes gives 2.5.
     */
    private double doConversion(double data, String units) {
        if (units.equals(kilobyteUnit)) {
            data = data / KB;
        } else if (units.equals(gigabyteUnit)) {
            data = data / GB;
        } else if (units.equals(megabyteUnit)) {
            data = data / MB;
        } else if (units.equals(terabyteUnit)) {
            data = data / TB;
        }

        return data;
    }

    public String getDefaultBaseUnit() {
        return megabyteUnit;
    }
}
