// Stands in for Google Mobile Ads' PublisherAdRequest (DFP) for the JVM run: carries the custom
// targeting the app sets; the AdLoader and PublisherInterstitialAd stand-ins log it in AdLog.
package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PublisherAdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<String, Object> customTargeting;

    private PublisherAdRequest(Map<String, Object> customTargeting) {
        this.customTargeting = customTargeting;
    }

    /** Key -> String or List<String>, in the order added (null where the app passed null). */
    public Map<String, Object> getCustomTargeting() {
        return customTargeting;
    }

    public static final class Builder {

        private final Map<String, Object> customTargeting = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, values == null ? null : Collections.unmodifiableList(new ArrayList<>(values)));
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(Collections.unmodifiableMap(new LinkedHashMap<>(customTargeting)));
        }
    }
}
