package actions;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;

import app.data.JsonData;
import com.quaridor.ccmd.data.tools.TemplateUtils;

/**
 * Helpers around API actions: the action definition from its own asset file, command matching,
 * writing fields into an action's payload, this device's IP address and the US state of a ZIP code.
 * Its members sit on one shared object, {@link #StateLookup} (also {@link #Companion}).
 */
public class ApiActionFiles {

    public static final ApiActionFilesCompanion StateLookup = new ApiActionFilesCompanion();
    public static final ApiActionFilesCompanion Companion = StateLookup;

    /** First three ZIP digits (ranges, inclusive) and the state they belong to. */
    private static final String[] ZIP_PREFIXES = {
            "005-005 NY", "006-007 PR", "008-008 VI", "009-009 PR", "010-027 MA", "028-029 RI",
            "030-038 NH", "039-049 ME", "050-054 VT", "055-055 MA", "056-059 VT", "060-069 CT",
            "070-089 NJ", "100-149 NY", "150-196 PA", "197-199 DE", "200-200 DC", "201-201 VA",
            "202-205 DC", "206-219 MD", "220-246 VA", "247-268 WV", "270-289 NC", "290-299 SC",
            "300-319 GA", "320-339 FL", "341-349 FL", "350-369 AL", "370-385 TN", "386-397 MS",
            "398-399 GA", "400-427 KY", "430-459 OH", "460-479 IN", "480-499 MI", "500-528 IA",
            "530-549 WI", "550-567 MN", "569-569 DC", "570-577 SD", "580-588 ND", "590-599 MT",
            "600-629 IL", "630-658 MO", "660-679 KS", "680-693 NE", "700-715 LA", "716-729 AR",
            "730-732 OK", "733-733 TX", "734-749 OK", "750-799 TX", "800-816 CO", "820-831 WY",
            "832-838 ID", "840-847 UT", "850-865 AZ", "870-884 NM", "885-885 TX", "889-898 NV",
            "900-961 CA", "967-968 HI", "969-969 GU", "970-979 OR", "980-994 WA", "995-999 AK"};

    public static class ApiActionFilesCompanion {

        /** The action {@code apiName} of the asset file {@code fileName}; empty if there is none. */
        public JsonData loadApiAction(String apiName, String fileName, Context context) {
            JsonData actions = new JsonData(TemplateUtils.readAssetFile(fileName, context));
            // Keys are matched ignoring case: the files hold upper-case names, callers mixed case.
            Iterator<String> keys = actions.isEmpty() ? Collections.<String>emptyIterator() : actions.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equalsIgnoreCase(apiName) && actions.getObject(key) != null) {
                    return actions.getObject(key);
                }
            }
            return new JsonData();
        }

        public boolean matches(String cmd, String name) {
            return cmd != null && cmd.equalsIgnoreCase(name);
        }

        /** Sets payload.parentKey.key, creating the parentKey object when it is missing. */
        public void putField(JsonData payload, String parentKey, String key, String value) {
            JsonData parent = parentOf(payload, parentKey);
            parent.putString(key, value);
            payload.putData(parentKey, parent);
        }

        public void putNested(JsonData payload, String parentKey, String key, JsonData value) {
            JsonData parent = parentOf(payload, parentKey);
            parent.putData(key, value);
            payload.putData(parentKey, parent);
        }

        private JsonData parentOf(JsonData payload, String parentKey) {
            JsonData parent = payload.getObject(parentKey);
            return parent != null ? parent : new JsonData();
        }

        /** The first address of this device that is not a loopback one (IPv4 or IPv6); "" if none. */
        public String getIp(boolean useIPv4) {
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address.isLoopbackAddress() || (address instanceof Inet4Address) != useIPv4) {
                            continue;
                        }
                        String text = address.getHostAddress();
                        int zone = text.indexOf('%');
                        return zone < 0 ? text : text.substring(0, zone);
                    }
                }
            } catch (Exception e) {
                return "";
            }
            return "";
        }

        /** The two-letter state of a US ZIP code, "" when it is not one. */
        public String getStateAbbreviation(Context context, String zipCode) {
            String digits = zipCode == null ? "" : zipCode.trim();
            if (digits.length() < 3 || !digits.substring(0, 3).matches("\\d{3}")) {
                return "";
            }
            int prefix = Integer.parseInt(digits.substring(0, 3));
            for (String range : ZIP_PREFIXES) {
                if (prefix >= Integer.parseInt(range.substring(0, 3)) && prefix <= Integer.parseInt(range.substring(4, 7))) {
                    return range.substring(8);
                }
            }
            return "";
        }
    }
}
