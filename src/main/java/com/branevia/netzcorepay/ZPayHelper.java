package com.branevia.netzcorepay;

import com.branevia.netzcom.AuthType;
import com.branevia.rest.NetZcomRestRequest;
import com.valvizo.extended.Price;
import com.valvizo.util.StrUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.sf.json.JSONObject;

import org.jvnet.mimepull.MIMEMessage;
import org.jvnet.mimepull.MIMEPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the multipart/form-data bodies that NetZcorePay devices and connectors post to the v4 REST
 * service into JSON objects (one member per form field), and turns such an object into a
 * {@link NetZcomRestRequest}.
 */
public final class ZPayHelper {

    private static final Logger log = LoggerFactory.getLogger(ZPayHelper.class);

    private ZPayHelper() {
    }

    /**
     * The form fields of a device's request, named in lower case (the service reads "messageid",
     * "languageid", "section", "name", ...); null when the body is no multipart form.
     */
    public static JSONObject parseFormDataRequestToJSONObject(InputStream inputData) {
        return readFields(inputData, true);
    }

    /**
     * The fields of a connector's multipart request under the names it sent them ("LastJobKey",
     * "Host", "Application", "Build"); null when the body is no multipart form.
     */
    public static JSONObject parseMultiPartDataRequestToJSONObject(InputStream inputData) {
        return readFields(inputData, false);
    }

    /**
     * The request values of the fields, whatever the case of their names: "amount", the client as
     * "clientid", "cardnumber" or "networkid" (the first given sets the auth type), "userpin" (a
     * non-empty PIN turns the PIN check on), "lastjobkey", "host", "application" and "build".
     * Null when the amount or last job key is no number.
     */
    public static NetZcomRestRequest parseNetZcomRest(JSONObject jsonRequest) {
        NetZcomRestRequest request = new NetZcomRestRequest();
        try {
            String amount = field(jsonRequest, "amount");
            if (!StrUtil.isEmpty(amount)) {
                // The amount is parsed as a float, e.g. "12.50" gives a Price of 12.5. A value
                // that is no number drops the whole request, not just the field.
                request.setAmount(new Price(Float.parseFloat(amount.trim())));
            }
            String lastJobKey = field(jsonRequest, "lastjobkey");
            if (!StrUtil.isEmpty(lastJobKey)) {
                request.setLastJobKey(Integer.parseInt(lastJobKey.trim()));
            }
        } catch (NumberFormatException ex) {
            log.debug("NetZcom request with a value that is no number: " + ex.getMessage());
            return null;
        }
        request.setClientID(field(jsonRequest, "clientid"));
        request.setCardNumber(field(jsonRequest, "cardnumber"));
        request.setNetworkID(field(jsonRequest, "networkid"));
        // Only one auth type is set, in the order client ID, card number, network ID. With none of
        // them given, the auth type stays null.
        if (!StrUtil.isEmpty(request.getClientID())) {
            request.setAuthType(AuthType.CLIENT_ID);
        } else if (!StrUtil.isEmpty(request.getCardNumber())) {
            request.setAuthType(AuthType.CARD_NUMBER);
        } else if (!StrUtil.isEmpty(request.getNetworkID())) {
            request.setAuthType(AuthType.NETWORK_ID);
        }
        String userPIN = field(jsonRequest, "userpin");
        // A missing or empty PIN turns the PIN check off rather than failing it.
        request.setUserPINenabled(!StrUtil.isEmpty(userPIN));
        request.setUserPIN(userPIN);
        request.setHost(field(jsonRequest, "host"));
        request.setApplication(field(jsonRequest, "application"));
        request.setBuild(field(jsonRequest, "build"));
        return request;
    }

    /** The value of the member whose name equals the given one ignoring case, or null. */
    private static String field(JSONObject json, String name) {
        // The first member in key order whose name matches wins, so "Amount" and "amount" both
        // answer "amount".
        for (Iterator<?> keys = json.keys(); keys.hasNext();) {
            Object key = keys.next();
            if (name.equalsIgnoreCase(String.valueOf(key))) {
                Object value = json.get(key);
                return value == null ? null : value.toString();
            }
        }
        return null;
    }

    /**
     * Reads a multipart/form-data body; its boundary is taken from its first line ("--" boundary),
     * as the resource gets the body without its Content-Type header.
     */
    private static JSONObject readFields(InputStream inputData, boolean lowerCaseNames) {
        try {
            byte[] body = inputData.readAllBytes();
            // ISO-8859-1 maps each byte to one char, so indexes into text equal byte offsets and
            // decoding cannot fail.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int lineEnd = text.indexOf("\r\n");
            // At least one boundary character is required: "--x\r\n" gives lineEnd 3 and boundary
            // "x".
            if (!text.startsWith("--") || lineEnd < 3) {
                log.debug("Request body is no multipart form");
                return null;
            }
            // The boundary is the first line without its leading "--", e.g. "--abc123\r\n" gives
            // "abc123".
            MIMEMessage message = new MIMEMessage(new ByteArrayInputStream(body), text.substring(2, lineEnd));
            JSONObject json = new JSONObject();
            for (MIMEPart part : message.getAttachments()) {
                String name = partName(part.getHeader("Content-Disposition"));
                // Parts without a name parameter are skipped.
                if (name != null) {
                    try (InputStream in = part.readOnce()) {
                        // Field values are decoded as UTF-8, unlike the byte-for-byte scan of the
                        // boundary line.
                        String value = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        json.element(lowerCaseNames ? name.toLowerCase(Locale.ROOT) : name, value);
                    }
                }
            }
            return json;
        } catch (IOException | RuntimeException ex) {
            log.debug("Unable to read multipart request: " + ex);
            return null;
        }
    }

    /** The field name in a part's Content-Disposition header (form-data; name="..."), or null. */
    private static String partName(List<String> dispositions) {
        if (dispositions == null) {
            return null;
        }
        for (String disposition : dispositions) {
            for (String param : disposition.split(";")) {
                String p = param.trim();
                // The match ignores case. The trimmed parameter must start with "name=", so
                // "filename=" does not match; name="amount" gives amount.
                if (p.regionMatches(true, 0, "name=", 0, 5)) {
                    return p.substring(5).replace("\"", "");
                }
            }
        }
        return null;
    }
}
