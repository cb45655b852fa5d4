/*
 * Part of the stand-in for the app's server (stub.server.ApiServer): the stress level of E17
 * (docs/backend.md §4.1). An HRV surrogate, not the real algorithm.
 */
package stub.server;

import java.util.ArrayList;
import java.util.List;

final class StressLevel {

    private StressLevel() {
    }

    /** The bpm values of an hr_array "t:bpm,t:bpm," (trailing comma optional); bad items are skipped. */
    static List<Double> bpms(String hrArray) {
        List<Double> out = new ArrayList<>();
        if (hrArray == null) return out;
        for (String item : hrArray.split(",")) {
            item = item.trim();
            if (item.isEmpty()) continue;
            try {
                double bpm = Double.parseDouble(item.substring(item.lastIndexOf(':') + 1).trim());
                if (bpm > 0 && !Double.isInfinite(bpm)) out.add(bpm);
            } catch (NumberFormatException ignored) {
                // not a "t:bpm" pair
            }
        }
        return out;
    }

    /**
     * level = clamp(round(120 - 25 ln(RMSSD) + age shift), 1, 100), RR = 60000 / bpm (ms); the age
     * shift is 2 points per decade from 30, at most 5 either way. Null with fewer than 2 values.
     */
    static Integer level(String hrArray, Integer age) {
        List<Double> bpm = bpms(hrArray);
        if (bpm.size() < 2) return null;
        double sum = 0;
        for (int i = 1; i < bpm.size(); i++) {
            double d = 60000.0 / bpm.get(i) - 60000.0 / bpm.get(i - 1);
            sum += d * d;
        }
        double rmssd = Math.max(Math.sqrt(sum / (bpm.size() - 1)), 0.01);
        double x = 120 - 25 * Math.log(rmssd);
        if (age != null) x += Math.max(-5, Math.min(5, (age - 30) / 5.0));
        return (int) Math.max(1, Math.min(100, Math.round(x)));
    }
}
