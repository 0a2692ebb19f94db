// Stand-in for the Salesforce Marketing Cloud push SDK (not served): a plain stand-in that lets
// the app configure it and set its registration; nothing is sent anywhere.
package com.salesforce.marketingcloud.registration;

import java.util.HashMap;
import java.util.Map;

public final class RegistrationManager {
    private String contactKey;
    private final Map<String, String> attributes = new HashMap<>();

    public String getContactKey() {
        return contactKey;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Editor edit() {
        return new Editor();
    }

    /** Collects changes; commit() applies them together. */
    public final class Editor {
        private String newContactKey;
        private final Map<String, String> newAttributes = new HashMap<>();

        public Editor setContactKey(String key) {
            newContactKey = key;
            return this;
        }

        public Editor setAttribute(String name, String value) {
            newAttributes.put(name, value);
            return this;
        }

        public boolean commit() {
            if (newContactKey != null) {
                contactKey = newContactKey;
            }
            attributes.putAll(newAttributes);
            return true;
        }
    }
}
