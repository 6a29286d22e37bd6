/*
 * STAND-IN for Google Play billing (the Play Store's in-app billing service, version 3 calls
 * getPurchases and consumePurchase). It is not Google's code and talks to no store.
 * It answers unpaid: no purchases and no receipts, until a test's own call to setPurchase
 * records one. Each purchase is signed with a key pair made in this process; verify() is the
 * store's signature check, used by the bank server stand-in.
 */
package com.ralnevan.stubs.billing;

import android.content.Context;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingService {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final KeyPair STORE_KEY;
    /** purchase token -> {purchase data, signature}, in purchase order. */
    private static final Map<String, String[]> OWNED = new LinkedHashMap<String, String[]>();

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            STORE_KEY = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private InAppBillingService() {
    }

    /** The service as an app binds to it. */
    public static InAppBillingService bind(Context context) {
        return new InAppBillingService();
    }

    /** The owned (not consumed) purchases of the calling app. */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        synchronized (OWNED) {
            for (String[] purchase : OWNED.values()) {
                try {
                    if (new JSONObject(purchase[0]).getString("packageName").equals(packageName)) {
                        data.add(purchase[0]);
                        signatures.add(purchase[1]);
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return bundle;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (OWNED) {
            return OWNED.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }
    }

    /** A test's own call: the user has paid for productId in the app packageName. Returns the order id. */
    public static String setPurchase(String packageName, String productId) {
        String orderId = "GPA." + UUID.randomUUID();
        String token = UUID.randomUUID().toString();
        try {
            String data = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", token)
                    .toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(STORE_KEY.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.getEncoder().encodeToString(signer.sign());
            synchronized (OWNED) {
                OWNED.put(token, new String[] {data, signature});
            }
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return orderId;
    }

    /** A test's own call: forgets every purchase. */
    public static void clear() {
        synchronized (OWNED) {
            OWNED.clear();
        }
    }

    /** The store's check that signature signs purchaseData. */
    public static boolean verify(String purchaseData, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(STORE_KEY.getPublic());
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
