/*
 * Builds an HTML page that posts a form of hidden fields to the enrollment URL from the app config
 * as soon as it loads. The reply is shown in an iframe that fills the page. getEnrollmentHtml
 * takes the URL from getEnrollmentUrl and the inputs from buildHiddenFields. buildHiddenFields
 * reads the field names and values from page data and formats each pair with formatHiddenInput.
 * Each value is expanded as a template and HTML-escaped before it is placed in its value
 * attribute.
 */
package app.navigation;

import app.data.JsonData;

import com.quaridor.ccmd.data.tools.TemplateUtils;

import java.util.Iterator;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.datepicker.ViewUtils2;

public abstract class ZipLineEnrollmentPage {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private final String formatHiddenInput(String name, String value) {
            // Only the value is escaped; the field name goes into the attribute as it stands.
            return "\n                <input type=\"hidden\" name=\"" + name + "\" value=\"" + escapeAttribute(TemplateUtils.expandTemplateWith(value, null)) + "\">\n                ";
        }

        private final String escapeAttribute(String s) {
            if (s == null) {
                // A null result is concatenated into formatHiddenInput's string, which writes the
                // text "null" as the value.
                return null;
            }
            // The ampersand is replaced first so the entities added by the later replacements are
            // not escaped again. For example, a"b becomes a&quot;b, whereas replacing & last would
            // give a&amp;quot;b.
            return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
        }

        private final JsonData loadEnrollmentFields() {
            JsonData pageData = ViewUtils2.parsePageData("|~ StaticContent.ZiplineEnrollmentFields.Container.EnrollmentFieldsContainer ~|");
            Intrinsics.checkNotNullExpressionValue(pageData, "getAppPageItemsData(...)");
            return pageData;
        }

        private final String getEnrollmentUrl() {
            String url = "|~ CurrentAppConfig.zipLineEnrollmentURL ~|";
            if (Integer.parseInt("0") == 0) {
                // The URL is resolved from the config on each call, so a config change applies to
                // the next page built.
                url = TemplateUtils.parseExpression("|~ CurrentAppConfig.zipLineEnrollmentURL ~|");
            }
            Intrinsics.checkNotNullExpressionValue(url, "parseExpression(...)");
            return url;
        }

        private final String buildHiddenFields() {
            JsonData fields = loadEnrollmentFields();
            int iParseInt = Integer.parseInt("0");
            String str = "";
            if (iParseInt != 0) {
                str = null;
                fields = null;
            }
            // Hidden inputs appear in the order this key iterator returns them.
            Iterator<String> iterator = fields.keys();
            if (Integer.parseInt("0") != 0) {
                iterator = null;
            }
            Intrinsics.checkNotNullExpressionValue(iterator, "keys(...)");
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (Integer.parseInt("0") == 0) {
                    Intrinsics.checkNotNull(next);
                }
                String value = fields.getString(next);
                Intrinsics.checkNotNullExpressionValue(value, "getString(...)");
                // Each field is appended to the accumulated markup. With no keys the result stays
                // "", and the form posts no fields.
                str = (Integer.parseInt("0") != 0 ? null : str) + formatHiddenInput(next, value);
            }
            return str;
        }

        public final String getEnrollmentHtml() {
            // The body's onload submits submitForm. Its target is the iframe named ZipLforms, so
            // the reply loads there instead of replacing the page. The URL sits between newlines
            // and spaces inside the action attribute; browser URL parsing trims that surrounding
            // whitespace.
            return "\n        <!DOCTYPE html>\n        <html>\n        <body onload=\"document.forms['submitForm'].submit()\">\n\n        <div id=\"ZipLforms\" style=\"position: absolute;top:0px;width: 100%;height: 100%;border: none;padding: 5px;margin: 0 auto;overflow: hidden;-ms-overflow-x: hidden;-ms-overflow-y: hidden;\">\n        <iframe name=\"ZipLforms\" src=\"\" style=\"width: 100%;height: 100%;border: 0; padding: 0;visibility: visible;overflow: hidden;\"></iframe>\n        </div>\n        <form action=\"\n        " + getEnrollmentUrl() + "\n        \" name=\"submitForm\" id=\"submitForm\" method=\"post\" target=\"ZipLforms\" Iframe=\"enroll\" >\n        " + (Integer.parseInt("0") != 0 ? null : buildHiddenFields()) + "\n\n        </form>\n\n\n        </body>\n        </html>\n        ";
        }
    }
}
