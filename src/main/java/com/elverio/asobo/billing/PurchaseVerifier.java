/*
 * Checks that purchase data was signed by the holder of a given RSA public key. verifyPurchase
 * rejects empty inputs and then hands off to parsePublicKey, which turns Base64 X.509 key text
 * into a PublicKey. verifySignature then checks a SHA1withRSA signature over the data's bytes
 * against the Base64-decoded signature. Key problems surface as exceptions, while signature
 * failures are logged and reported as false.
 */
package com.elverio.asobo.billing;

import android.text.TextUtils;

import com.elverio.util.AppLog;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 *　購入の検証
 */
public class PurchaseVerifier {
    /**
     * Decodes the text with Base64Util, wraps it in an X.509 spec and asks the RSA KeyFactory for
     * the key. Each failure is logged first. A missing algorithm becomes RuntimeException, and a
     * bad spec or bad Base64 becomes IllegalArgumentException.
     */
    public static PublicKey parsePublicKey(String decodedKey) {
        PublicKey result = null;
        try {
            byte[] decodedBase64Key = Base64Util.decode(decodedKey);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(decodedBase64Key);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            result = keyFactory.generatePublic(spec);
        } catch (NoSuchAlgorithmException e) {
            AppLog.errorWithThrowable("!!! NoSuchAlgorithmException", e);
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            AppLog.errorWithThrowable("!!! Invalid key specification", e);
            throw new IllegalArgumentException(e);
        } catch (Base64DecodeException e) {
            AppLog.errorWithThrowable("!!! Base64 decoding failed", e);
            throw new IllegalArgumentException(e);
        }
        return result;
    }

    /**
     * 検証します。
     * @param decodedKey BASE64でエンコードされた公開鍵
     * @param signedData 署名済みデータ
     * @param signature 署名
     * @return 一致したか。
     */
    public static boolean verifyPurchase(String decodedKey, String signedData, String signature) {
        // result starts true and each failing branch sets it false, so true comes back only when
        // all three strings are non-empty and the signature verifies.
        boolean result = true;
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(decodedKey) || TextUtils.isEmpty(signature)) {
            AppLog.error("!!! Purchase verification failed: MISSING DATA");
            result = false;
        } else if (signedData == null) {
            AppLog.error("!!! Purchase verification failed: Signed DATA is NULL");
            result = false;
        } else {
            if (!TextUtils.isEmpty(signature)) {
                // An unparsable key throws out of verifyPurchase from here instead of yielding
                // false.
                PublicKey key = parsePublicKey(decodedKey);
                boolean verified = verifySignature(key, signedData, signature);
                if (!verified) {
                    AppLog.error("!!! Purchase verification failed: Signature does not match data.");
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * 署名を検証します。
     * @param key 公開鍵
     * @param signedData 署名済みデータ
     * @param signature 署名
     * @return 検証したか。
     */
    @SuppressWarnings("nls")
    public static boolean verifySignature(PublicKey key, String signedData, String signature) {
        // Each caught exception is logged and leaves result false, so callers see any failure as a
        // plain false.
        boolean result = false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the platform default charset, so the signature must have been made
            // over the same byte encoding of the data.
            sig.update(signedData.getBytes());
            // The signature text is Base64-decoded before verify; bad Base64 is caught in the
            // Base64DecodeException branch below.
            if (!sig.verify(Base64Util.decode(signature))) {
                AppLog.error("!!! Signature verification: Failed");
                result = false;
            } else {
                result = true;
            }
        } catch (NoSuchAlgorithmException e) {
            AppLog.errorWithThrowable("!!! NoSuchAlgorithmException", e);
        } catch (InvalidKeyException e) {
            AppLog.errorWithThrowable("!!! Invalid key specification", e);
        } catch (SignatureException e) {
            AppLog.errorWithThrowable("!!! SignatureException", e);
        } catch (Base64DecodeException e) {
            AppLog.errorWithThrowable("!!! Base64 decoding failed", e);
        }
        return result;
    }
}
