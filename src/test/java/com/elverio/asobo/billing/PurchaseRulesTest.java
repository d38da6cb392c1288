/*
 * Checks two rules the purchase check depends on: that Base64Util decodes text, line breaks
 * included, and refuses bad padding, and that PurchaseVerifier rejects signed data unless its
 * signature matches the portal server's shop key.
 */
package com.elverio.asobo.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elverio.asobo.browser.AppRun;

import standin.portal.PortalServer;

/** The rules the purchase check rests on: Base64 decoding and the signature check of a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest
{
    /**
     * Purchase JSON signed by no key; every signature tried against it must fail.
     */
    private static final String DATA = "{\"orderId\":\"GPA.1\",\"productId\":\"point_100\","
            + "\"developerPayload\":\"SEQ000001\",\"purchaseToken\":\"tok-1\"}";

    @After
    public void tearDown()
    {
        AppRun.stop();
    }

    @Test
    public void base64DecodesAndRefusesWhatIsNotBase64() throws Exception
    {
        // The embedded newline is skipped, and the result must equal the UTF-8 bytes of "hello".
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Base64Util.decode("aGVs\nbG8="));
        try
        {
            Base64Util.decode("A=BC");
            fail("bad padding");
        }
        catch (Base64DecodeException expected)
        {
        }
    }

    @Test
    public void aPurchaseIsRefusedUnlessItsSignatureMatchesTheServersKey() throws Exception
    {
        // The server's public key is the only one a signature could match.
        String key = PortalServer.start().shopPublicKey();

        // A signature that does not verify, one that is not valid Base64, an empty signature and
        // empty data all give false rather than an exception.
        assertFalse(PurchaseVerifier.verifyPurchase(key, DATA, "c2lnbmVkIGJ5IG5vYm9keQ=="));
        assertFalse(PurchaseVerifier.verifyPurchase(key, DATA, "A=BC"));
        assertFalse(PurchaseVerifier.verifyPurchase(key, DATA, ""));
        assertFalse(PurchaseVerifier.verifyPurchase(key, "", "c2lnbmVkIGJ5IG5vYm9keQ=="));
        try
        {
            // A key that does not parse is an error and throws IllegalArgumentException instead of
            // returning false.
            PurchaseVerifier.verifyPurchase("bm90IGEga2V5", DATA, "c2lnbmVkIGJ5IG5vYm9keQ==");
            fail("not a key");
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
