/*
 * Sends the ZipLine token requests. Each request method writes fields under postParams in the
 * action's payload, starts a named load through a ZipLineDataLoader and returns that same payload.
 * The stored user token, public key and key ID, read back with lookup, feed the transaction-token
 * request, which RSA-encrypts the user token before sending it. Parsing and encryption errors are
 * rethrown without wrapping.
 */
package app.zipline;

import app.data.DataManager;
import app.data.JsonData;

import app.navigation.ZipLineDataLoader;

import app.rewards.DataLoaderBase;

import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.ccmd.ui.ActionDispatcher;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;

import kotlin.jvm.internal.Intrinsics;

import actions.ApiActionFiles;

public final class ZipLineTokenManager extends DataLoaderBase {
   /**
    * Dotted keys for lookup; the ZipLineUserTokenData prefix names the same data set that
    * isTokenExpired fetches whole from DataManager.
    */
   private String paymentTokenKey = "ZipLinePaymentAuthTokenData.Token";
   private String paymentSessionIdKey = "ZipLinePaymentAuthTokenData.SessionID";
   private String userKeyIdKey = "ZipLineUserTokenData.KeyID";
   private String userPublicKeyKey = "ZipLineUserTokenData.PublicKey";
   private String userPublicKeyXmlKey = "ZipLineUserTokenData.PublicKeyXML";
   private String userTokenKey = "ZipLineUserTokenData.UserToken";
   private String tokenExpirationKey = "ZipLineUserTokenData.TokenExpiration";

   /** Encrypts the text with the given PEM public key (RSA, PKCS#1 padding) and returns it Base64 encoded. */
   private final String encryptWithPublicKey(String plainText, String publicKeyStr) {
      try {
         // Strips the PEM header, footer and CR/LF characters so that only the Base64 body of the
         // DER-encoded key remains.
         String privateKeyPEM = kotlin.text.StringsKt.replace(publicKeyStr, "-----BEGIN PUBLIC KEY-----", "", false);
         privateKeyPEM = kotlin.text.StringsKt.replace(privateKeyPEM, "-----END PUBLIC KEY-----", "", false);
         privateKeyPEM = kotlin.text.StringsKt.replace(privateKeyPEM, "\r", "", false);
         privateKeyPEM = kotlin.text.StringsKt.replace(privateKeyPEM, "\n", "", false);
         // Flag 2 is Base64.NO_WRAP. Input that is not valid Base64 throws
         // IllegalArgumentException, which the catch below rethrows.
         byte[] publicData = android.util.Base64.decode(privateKeyPEM, 2);
         X509EncodedKeySpec spec = new X509EncodedKeySpec(publicData);
         KeyFactory keyFactory = KeyFactory.getInstance("RSA");
         Intrinsics.checkNotNullExpressionValue(keyFactory, "getInstance(...)");
         PublicKey pubKey = keyFactory.generatePublic(spec);
         // PKCS#1 v1.5 padding caps the input at the key length in bytes minus 11, so 245 UTF-8
         // bytes for a 2048-bit key; longer input makes doFinal throw. The padding is random, so
         // the same token encrypts differently on each call.
         Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         Intrinsics.checkNotNullExpressionValue(cipher, "getInstance(...)");
         cipher.init(Cipher.ENCRYPT_MODE, pubKey);
         Charset charset = StandardCharsets.UTF_8;
         Intrinsics.checkNotNullExpressionValue(charset, "UTF_8");
         byte[] data = plainText.getBytes(charset);
         Intrinsics.checkNotNullExpressionValue(data, "this as java.lang.String).getBytes(charset)");
         byte[] encrypted = cipher.doFinal(data);
         Intrinsics.checkNotNullExpressionValue(encrypted, "doFinal(...)");
         // NO_WRAP keeps the Base64 output free of line breaks.
         String encryptedToken = android.util.Base64.encodeToString(encrypted, 2);
         Intrinsics.checkNotNullExpressionValue(encryptedToken, "encodeToString(...)");
         return encryptedToken;
      } catch (Throwable e) {
         // The original exception, checked or not, reaches the caller as is, for example
         // InvalidKeySpecException for a malformed key.
         throw sneakyThrow(e);
      }
   }

   public final JsonData requestPaymentAuthToken(ActionDispatcher action) {
      Intrinsics.checkNotNullParameter(action, "action");
      ApiActionFiles.Companion.putField(action.getPayload(), "postParams", "Email", (new ZipLineCardActions()).getCardKey());
      JsonData gpsTimestamp = new JsonData();
      // CustomerLocation goes in as a nested object holding the expanded current-time template and
      // the IP from getIp.
      gpsTimestamp.putString("GPSTimestamp", TemplateUtils.expandTemplate("|~ System.now ~|"));
      gpsTimestamp.putString("IP", ApiActionFiles.Companion.getIp(true));
      ApiActionFiles.Companion.putNested(action.getPayload(), "postParams", "CustomerLocation", gpsTimestamp);
      // The payload returned is the object handed to load, with the fields added above.
      this.load(action.getActivity(), "ZipLineGetPaymentAuthToken", action.getPayload(), new ZipLineDataLoader());
      JsonData payload = action.getPayload();
      Intrinsics.checkNotNullExpressionValue(payload, "getLoadData(...)");
      return payload;
   }

   public final JsonData requestTransactionToken(ActionDispatcher action) {
      Intrinsics.checkNotNullParameter(action, "action");
      // only possible once a user token and its public key are stored
      if (this.getUserToken().length() > 0 && this.getPublicKey().length() > 0) {
         String encryptedToken = this.encryptWithPublicKey(this.getUserToken(), this.getPublicKey());
         // The ciphertext is sent together with the stored KeyID.
         ApiActionFiles.Companion.putField(action.getPayload(), "postParams", "EncryptedUserToken", encryptedToken);
         ApiActionFiles.Companion.putField(action.getPayload(), "postParams", "KeyID", this.getKeyId());
         this.load(action.getActivity(), "ZipLineGetTransactionToken", action.getPayload(), new ZipLineDataLoader());
      }
      JsonData payload = action.getPayload();
      Intrinsics.checkNotNullExpressionValue(payload, "getLoadData(...)");
      return payload;
   }

   /**
    * Values come from lookup; requestTransactionToken treats an empty string as absent.
    */
   public final String getKeyId() {
      return this.lookup(this.userKeyIdKey);
   }

   public final String getPublicKey() {
      return this.lookup(this.userPublicKeyKey);
   }

   public final JsonData requestUserToken(ActionDispatcher action) {
      Intrinsics.checkNotNullParameter(action, "action");
      ApiActionFiles.Companion.putField(action.getPayload(), "postParams", "Email", (new ZipLineCardActions()).getCardKey());
      // The PIN is read through lookup using the key from getPinKey, while Email takes getCardKey
      // directly.
      ApiActionFiles.Companion.putField(action.getPayload(), "postParams", "PIN", this.lookup((new ZipLineCardActions()).getPinKey()));
      this.load(action.getActivity(), "ZipLineGetUserToken", action.getPayload(), new ZipLineDataLoader());
      JsonData payload = action.getPayload();
      Intrinsics.checkNotNullExpressionValue(payload, "getLoadData(...)");
      return payload;
   }

   public final String getUserToken() {
      return this.lookup(this.userTokenKey);
   }

   public final boolean isTokenExpired() {
      try {
         JsonData userToken = DataManager.getInstance().getData("ZipLineUserTokenData");
         if (userToken != null && !userToken.isEmpty()) {
            // TokenExpiration is an eight-digit year-month-day string; SimpleDateFormat turns it
            // into midnight at the start of that day in the default time zone.
            String tokenExpirationDate = userToken.getStringOrEmpty("TokenExpiration");
            DateFormat sdf = (DateFormat)(new SimpleDateFormat("yyyyMMdd", Locale.US));
            // An empty or malformed TokenExpiration makes parse throw ParseException, which
            // escapes unwrapped through sneakyThrow.
            Date expirationDate = sdf.parse(tokenExpirationDate);
            Intrinsics.checkNotNullExpressionValue(expirationDate, "parse(...)");
            long currentDate = System.currentTimeMillis();
            return currentDate <= expirationDate.getTime();
         } else {
            return true;
         }
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /** Rethrows any throwable without wrapping it. */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so any Throwable passes through. The
      // RuntimeException return type only lets callers write throw sneakyThrow(e) as a statement
      // that ends the method.
      throw (T) thrown;
   }
}
