/*
 * Builds an OkHttp certificate pinner from per-domain pinning entries in the selected app config
 * and attaches it to client builders. Companion.applyPinning calls loadPinningConfigs, which
 * groups flat keys such as CertificatePinning_api_Domain into one JsonData per domain. The result
 * is cached in static fields: pinnerBuilt makes later calls reuse the built pinner, and
 * pinningActive becomes false when no entries exist, so later calls skip pinning without reading
 * the config again. The public setters can reset these flags.
 */
package app.auth;

import app.data.ConfigManager;
import app.data.JsonData;

import com.quaridor.ccmd.data.tools.AppDataLoader;

import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public abstract class CertificatePinningConfig {

    public static final class Companion {

        private Companion() {
        }

        /**
         * Returns one JsonData per domain whose keys are the config key suffixes, e.g. Domain and
         * PublicKeyHash1; reRead allows one config reload when no pinning text is present.
         */
        @SuppressWarnings("unchecked")
        private final ArrayList<JsonData> loadPinningConfigs (boolean reRead) {
            ConfigManager.ConfigStore cs = ConfigManager.store;
            JsonData appConfig = cs.getSelectedConfig();
            ArrayList<JsonData> perDomainPinningObjects = new ArrayList<>();
            // The check runs on the whole serialized config, so any key or value containing this
            // text takes this branch and skips the reload, even if no key matches the domain
            // pattern.
            if (appConfig.toString().contains("CertificatePinning")) {
                // The list of domain configs...
                for (String pinningKey: (Iterable<String>) appConfig.keysMatching("^CertificatePinning_.*_Domain$")) {
                    // Cuts at the last underscore, so CertificatePinning_api_Domain gives the
                    // prefix CertificatePinning_api.
                    String pinningKeyPrefix =
                            pinningKey.substring(0, pinningKey.lastIndexOf("_"));
                    Iterable<?> perDomainKeys = appConfig.keysMatching("^" + pinningKeyPrefix + "_.*");
                    JsonData perDomainPinningConfig = new JsonData();
                    for (String pinKey: ((Iterable<String>) perDomainKeys)) {
                        // Keeps only the text after the last underscore, so
                        // CertificatePinning_api_PublicKeyHash1 becomes PublicKeyHash1.
                        String pinKeyWOPrefix = pinKey.substring(pinKey.lastIndexOf("_") + 1);
                        perDomainPinningConfig.putString(
                                pinKeyWOPrefix,
                                appConfig.getStringOrEmpty(pinKey)
                        );
                    }
                    perDomainPinningObjects.add(perDomainPinningConfig);
                }
            } else {
                // The recursive call passes false, so the config is reloaded at most once per
                // call.
                if (reRead) {
                    // Reload the config once and try again
                    cs.loadConfigData();
                    return loadPinningConfigs(false);
                }
                return perDomainPinningObjects;
            }

            return perDomainPinningObjects;
        }

        /**
         * Builds the {@link CertificatePinner} from the pinning entries of the selected config
         * (once) and applies it to the passed {@link OkHttpClient.Builder}.
         * <p>
         * If pinning is disabled, or no pinning entries are found, the builder is returned
         * unchanged.
         *
         * @param clientBuilder The OkHttp builder to modify.
         * @return The same builder, with certificate pinning applied if available.
         */
        public final OkHttpClient.Builder applyPinning(OkHttpClient.Builder clientBuilder) {
            // pinningActive starts true and is cleared below when the config has no pinning
            // entries.
            if (!pinningActive) {
                return clientBuilder;
            }

            if (pinnerBuilt) {
                return clientBuilder.certificatePinner(certificatePinner);
            }

            ArrayList<JsonData> perDomains = loadPinningConfigs(true);
            // Clearing the flag here means an empty config is read only once; later builders are
            // returned unchanged.
            if (perDomains.isEmpty()) {
                pinningActive = false;
                return clientBuilder;
            }

            CertificatePinner.Builder newBuilder = new CertificatePinner.Builder();

            for (JsonData config: perDomains) {
                // Domains whose EnforcePinning value is false contribute no pins, though their
                // entries still count as found.
                if (config.getBoolean("EnforcePinning")) {
                    String domain = config.getStringOrEmpty("Domain");
                    Iterator<?> keys = config.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // Case-insensitive prefix match
                        if (key.regionMatches(true, 0, "PublicKeyHash", 0, "PublicKeyHash".length())) {
                            String pin = config.getStringOrEmpty(key);
                            pin = AppDataLoader.Companion.decodeIfClosed(pin);
                            // OkHttp expects pins in the form sha256/ followed by the hash text.
                            newBuilder.add(domain, "sha256/" + pin);
                        }
                    }
                }
            }

            certificatePinner = newBuilder.build();
            clientBuilder.certificatePinner(certificatePinner);
            // Set only after a successful build, so a failure above leaves the next call to retry.
            pinnerBuilt = true;

            return clientBuilder;
        }
    }
    //private:
    private static CertificatePinner certificatePinner;
    private static boolean pinnerBuilt;
    private static boolean pinningActive = true;
    public static CertificatePinner getCertificatePinner() {
        return certificatePinner;
    }

    public static boolean getPinnerBuilt () {
        return pinnerBuilt;
    }

    public static boolean getPinningActive () {
        return pinningActive;
    }
    public static void setCertificatePinner (CertificatePinner cp) {
        certificatePinner = cp;
    }
    public static void setPinnerBuilt (boolean pb) {
        pinnerBuilt = pb;
    }
    public static void setPinningActive (boolean pa) {
        pinningActive = pa;
    }
    public static final Companion Companion = new Companion();
}
