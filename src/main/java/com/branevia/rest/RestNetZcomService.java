/*
 * Exposes a JAX-RS POST API under /v4/gtx through which devices check a client's balance, debit or
 * credit it, read COMM messages and parameters, and pull ready cloud print jobs. Every endpoint
 * first runs validateHeaderInfo on the VendorID, Credential, Password, SiteId and DeviceId
 * headers, then parses the multipart body into a JSONObject through ZPayHelper. The balance
 * endpoints turn that JSON into a NetZcomRestRequest with getNetZcomRestRequest, which merges in
 * the headers, then convert it with getNetZcomRequest and call a new Service. The lookup endpoints
 * query data beans directly. Every outcome, including failures and caught exceptions, is answered
 * with HTTP 200 and a JSON body whose authorized flag and note tell the client what happened.
 */
package com.branevia.rest;

import com.valvizo.databean.CloudPrintJobDataBean;
import com.valvizo.databean.CommMessageDataBean;
import com.valvizo.databean.ParamDataBean;
import com.valvizo.databean.PrintJobDataBean;
import com.valvizo.databean.ZPayCustomerDataBean;
import com.valvizo.databean.ZPayDeviceDataBean;
import com.valvizo.databean.ZPaySiteDataBean;
import com.valvizo.extended.Price;
import com.valvizo.system.SystemProperties;
import com.valvizo.types.CloudPrintJobStatus;
import com.valvizo.util.StrUtil;
import com.valvizo.value.CloudPrintJob;
import com.valvizo.value.CommMessage;
import com.valvizo.value.Param;
import com.valvizo.value.PrintJob;
import com.valvizo.value.ZPayCustomer;
import com.valvizo.value.ZPayDevice;
import com.valvizo.value.ZPaySite;
import com.branevia.netzcom.AuthType;
import com.branevia.netzcom.ClientAuthentication;
import com.branevia.netzcom.Request;
import com.branevia.netzcom.Service;
import com.branevia.netzcorepay.ZPayHelper;

import java.io.File;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All endpoint paths below are relative to /v4, so the balance check resolves to /v4/gtx/clients
 * under whatever root the JAX-RS application is mounted at.
 */
@Path("/v4")
public class RestNetZcomService {

    /**
     * Shared by all endpoints. Most log calls here sit behind an isDebugEnabled check, so with
     * debug logging off a generic error note leaves no log trace of its cause.
     */
    private static final Logger log = LoggerFactory.getLogger(RestNetZcomService.class);

    /**
     * Balance lookup. Unlike the debit and credit endpoints it applies no amount check, so
     * whatever amount the body carries is passed through to the netzcom Request unchanged.
     */
    @Path("/gtx/clients")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public Response handleUserRequest(
            @HeaderParam("VendorID") String vendorID,
            @HeaderParam("Credential") String credential,
            @HeaderParam("Password") String password,
            @HeaderParam("SiteId") String siteId,
            @HeaderParam("DeviceId") String deviceId,
            InputStream inputData) {
        try {
            // Perform the appropriate call to the REST service
            // Validate header info
            NetZcomRestResponse netZcomRestResponse = validateHeaderInfo(vendorID, credential, password, siteId, deviceId);
            // A failed header check returns before the body stream is read. The note carries the
            // specific reason chosen by validateHeaderInfo, for example Customer is not found or
            // Device ID was not provided.
            if (!netZcomRestResponse.isSuccess()) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", netZcomRestResponse.getNote());

                // Authorization failures still use status 200, so clients must read the authorized
                // flag in the body rather than the HTTP status.
                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            // Get json object from input stream
            JSONObject jsonRequest = ZPayHelper.parseFormDataRequestToJSONObject(inputData);
            // A null result means the multipart body could not be turned into JSON. The reply
            // gives a generic note rather than the parser's reason.
            if (jsonRequest == null) {
                if (log.isDebugEnabled()) {
                    log.info("Unable to convert Application-JSON request received");
                }
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", "Error handling request");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }

            // Call NetZcom Service
            NetZcomRestRequest netZcomRestRequest = getNetZcomRestRequest(jsonRequest, vendorID, credential, password, siteId, deviceId);
            // parseNetZcomRest returned null, so there are no body fields to forward. The headers
            // alone are not enough to build a Request.
            if (netZcomRestRequest == null) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", "Exception in handling request");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            // The REST request is translated into the netzcom Request shape, with the header
            // values already merged in by getNetZcomRestRequest.
            Request netZcomRequest = getNetZcomRequest(netZcomRestRequest);
            Service netZcomservice = new Service();
            // The result type is written out in full because javax.ws.rs.core.Response is imported
            // under the same simple name.
            com.branevia.netzcom.Response netZcomResponse = netZcomservice.handleGetBalance(netZcomRequest);
            // Any positive result code counts as failure, so a result of 0 passes while a result
            // of 3 yields Device ID not found whatever the real cause. The actual code and screen
            // message appear only in the debug log.
            if (netZcomResponse == null || (netZcomResponse.getResult() > 0)) {
                // Unsuccessful
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", "Device ID not found");
                if (netZcomResponse != null && log.isDebugEnabled()) {
                    log.debug("netZcom RESPONSE: Invalid: Result: " + netZcomResponse.getResult() + " Note: " + netZcomResponse.getScreenMessage());
                }

                return Response.status(200).entity(jsonResponse.toString()).build();
            }

            JSONObject jsonResponse = new JSONObject();
            // On success the authorized value comes from the service, so it can still be false,
            // with the service's screen message as the note.
            jsonResponse.element("authorized", netZcomResponse.getAuthorized());
            jsonResponse.element("note", netZcomResponse.getScreenMessage());
            // The three name and email keys are all present or all absent. They are absent when
            // the service returns no client information, and when it does, each null field is sent
            // as an empty string.
            if (netZcomResponse.getClientInformation() != null) {
                if (netZcomResponse.getClientInformation().getFirstName() != null) {
                    jsonResponse.element("firstname", netZcomResponse.getClientInformation().getFirstName());
                } else {
                    jsonResponse.element("firstname", "");
                }
                if (netZcomResponse.getClientInformation().getLastName() != null) {
                    jsonResponse.element("lastname", netZcomResponse.getClientInformation().getLastName());
                } else {
                    jsonResponse.element("lastname", "");
                }
                if (netZcomResponse.getClientInformation().getEmailAddress() != null) {
                    jsonResponse.element("email", netZcomResponse.getClientInformation().getEmailAddress());
                } else {
                    jsonResponse.element("email", "");
                }
            }
            // The balance is sent as its toString text. The key is left out entirely when the
            // service returns no aggregated balance.
            if (netZcomResponse.getAggregatedBalance() != null) {
                jsonResponse.element("aggregatedbalance", netZcomResponse.getAggregatedBalance().toString());
            }

            return Response.status(200).entity(jsonResponse.toString()).build();
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.info("Unable to handle json request received : " + ex.toString());
            }
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.element("authorized", false);
            jsonResponse.element("note", "Exception in handling request");

            return Response.status(200).entity(jsonResponse.toString()).build();
        }
    }

    /**
     * Debits the client's balance by the request amount, then reports the resulting balance. The
     * steps up to building the NetZcomRestRequest match handleUserRequest.
     */
    @Path("/gtx/transactions/debit")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public Response handlePaymentRequest(
            @HeaderParam("VendorID") String vendorID,
            @HeaderParam("Credential") String credential,
            @HeaderParam("Password") String password,
            @HeaderParam("SiteId") String siteId,
            @HeaderParam("DeviceId") String deviceId,
            InputStream inputData) {
        try {
            // Perform the appropriate call to the REST service
            // Validate header info
            NetZcomRestResponse netZcomRestResponse = validateHeaderInfo(vendorID, credential, password, siteId, deviceId);
            if (!netZcomRestResponse.isSuccess()) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", netZcomRestResponse.getNote());

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            // Get json object from input stream
            JSONObject jsonRequest = ZPayHelper.parseFormDataRequestToJSONObject(inputData);
            if (jsonRequest == null) {
                if (log.isDebugEnabled()) {
                    log.info("Unable to convert Application-JSON request received");
                }
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", "Error handling request");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            // Call NetZcom Service
            NetZcomRestRequest netZcomRestRequest = getNetZcomRestRequest(jsonRequest, vendorID, credential, password, siteId, deviceId);
            if (netZcomRestRequest == null) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", "Exception in handling request");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            // Zero and negative amounts are refused before the service is called. An amount of
            // 0.00 or -5.00 returns Invalid Amount and nothing is debited.
            if (netZcomRestRequest.getAmount().lessThanOrEqualTo(Price.Zero)) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", "Invalid Amount");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            Request netZcomRequest = getNetZcomRequest(netZcomRestRequest);
            Service netZcomservice = new Service();
            // Unlike handleUserRequest, the result code is not checked here. authorized and the
            // note are taken straight from the deduct response, and a null response throws into
            // the catch block below.
            com.branevia.netzcom.Response netZcomResponse = netZcomservice.handleDeductBalance(netZcomRequest);
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.element("authorized", netZcomResponse.getAuthorized());
            jsonResponse.element("note", netZcomResponse.getScreenMessage());
            // Make another call to get the balance and send that back to the user
            netZcomResponse = netZcomservice.handleGetBalance(netZcomRequest);
            if (netZcomResponse.getAggregatedBalance() != null) {
                jsonResponse.element("aggregatedbalance", netZcomResponse.getAggregatedBalance().toString());
            }

            return Response.status(200).entity(jsonResponse.toString()).build();
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.info("Unable to handle json request received : " + ex.toString());
            }
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.element("authorized", false);
            jsonResponse.element("note", "Exception in handling request");

            return Response.status(200).entity(jsonResponse.toString()).build();
        }
    }

    /**
     * Returns COMM messages filtered by messageid and languageid from the body. Either value may
     * be the word ALL in any letter case.
     */
    @Path("/gtx/messages")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public Response handleMessageRequest(
            @HeaderParam("VendorID") String vendorID,
            @HeaderParam("Credential") String credential,
            @HeaderParam("Password") String password,
            @HeaderParam("SiteId") String siteId,
            @HeaderParam("DeviceId") String deviceId,
            InputStream inputData) {
        try {
            // Perform the appropriate call to the REST service
            // Validate header info
            NetZcomRestResponse netZcomRestResponse = validateHeaderInfo(vendorID, credential, password, siteId, deviceId);
            if (!netZcomRestResponse.isSuccess()) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", netZcomRestResponse.getNote());

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            // Get json object from input stream
            JSONObject jsonRequest = ZPayHelper.parseFormDataRequestToJSONObject(inputData);
            if (jsonRequest == null) {
                if (log.isDebugEnabled()) {
                    log.info("Unable to convert Application-JSON request received");
                }
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", "Error handling request");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            // Each id keeps -7 when it is not parsed from the request, and that value is passed to
            // getCommMessages as is.
            String messageID = null;
            String languageID = null;
            int messageIDInt = -7;
            int languageIDInt = -7;
            // The values are cast to String, so a numeric JSON value such as 5 rather than "5"
            // throws a ClassCastException and ends in the generic exception reply.
            if (jsonRequest.get("messageid") != null) {
                messageID = (String) jsonRequest.get("messageid");
            }
            if (jsonRequest.get("languageid") != null) {
                languageID = (String) jsonRequest.get("languageid");
            }
            // Both checks run and the later setNote wins. With both ids missing, the reply says
            // Missing LanguageID.
            if (StrUtil.isEmpty(messageID)) {
                netZcomRestResponse.setSuccess(false);
                netZcomRestResponse.setNote("Missing MessageID");
            }
            if (StrUtil.isEmpty(languageID)) {
                netZcomRestResponse.setSuccess(false);
                netZcomRestResponse.setNote("Missing LanguageID");
            }

            JSONObject jsonResponse = new JSONObject();
            // From here on, replies use capitalized Authorized and Note keys, while the earlier
            // returns and the catch block use lowercase keys.
            if (netZcomRestResponse == null || !netZcomRestResponse.isSuccess()) {
                jsonResponse.element("Authorized", false);
                jsonResponse.element("Note", netZcomRestResponse.getNote());

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            jsonResponse.element("Authorized", true);
            jsonResponse.element("Note", "Getting COMM-Messages");
            List<CommMessage> messages = new ArrayList<>();
            // toUpperCase makes ALL case-insensitive, so all or All select the same branch. Both
            // ids are known to be non-empty here, so these calls do not meet null.
            if ("ALL".equals(messageID.toUpperCase()) && "ALL".equals(languageID.toUpperCase())) {
                // Get all
                messages = new CommMessageDataBean().getAllCommMessages();
            } else if ("ALL".equals(languageID.toUpperCase())) {
                // Get all languages with messageID
                try {
                    // Only the language is ALL, so languageIDInt stays -7 and only the message id
                    // is parsed. A non-numeric message id also stays -7, in which case the call
                    // receives -7 for both.
                    messageIDInt = Integer.parseInt(messageID);
                } catch (Exception ex) {
                    // do nothing
                }
                messages = new CommMessageDataBean().getCommMessages(messageIDInt, languageIDInt);
            } else if ("ALL".equals(messageID.toUpperCase())) {
                // Get all messages with language
                try {
                    // Only the message id is ALL, so messageIDInt stays -7 and only the language
                    // id is parsed. For example, languageid 2 gives getCommMessages(-7, 2).
                    languageIDInt = Integer.parseInt(languageID);
                } catch (Exception ex) {
                    // do nothing
                }
                messages = new CommMessageDataBean().getCommMessages(messageIDInt, languageIDInt);
            } else {
                // Get specific message in specific language
                try {
                    // Both ids are specific. Unlike the ALL branches, a value that does not parse
                    // becomes 999999 instead of staying -7, so messageid abc with languageid 1
                    // queries getCommMessages(999999, 1).
                    messageIDInt = Integer.parseInt(messageID);
                } catch (Exception ex) {
                    messageIDInt = 999999;
                }
                try {
                    languageIDInt = Integer.parseInt(languageID);
                } catch (Exception ex) {
                    languageIDInt = 999999;
                }
                messages = new CommMessageDataBean().getCommMessages(messageIDInt, languageIDInt);
            }

            // Prepare JSONObject
            JSONArray jMessages = new JSONArray();
            // A null or empty result still yields an empty Messages array, so the key is present
            // on every successful reply.
            if (messages != null && messages.size() > 0) {
                for (CommMessage commMessage : messages) {
                    JSONObject jcommMessage = new JSONObject();
                    jcommMessage.put("MessageID", commMessage.getMessageID());
                    jcommMessage.put("LanguageID", commMessage.getLanguage());
                    jcommMessage.put("DefaultMessage", commMessage.getDefaultMessage());
                    jcommMessage.put("CustomMessage", commMessage.getCustomMessage());
                    // The key keeps the getter's spelling, and clients must read it under exactly
                    // this name.
                    jcommMessage.put("MessageLineLenght", commMessage.getMessageLineLenght());
                    jcommMessage.put("UseCustom", commMessage.getUseCustom());
                    jcommMessage.put("MsgGroup", commMessage.getMsgGroup());
                    jcommMessage.put("MsgType", commMessage.getMsgType());
                    jcommMessage.put("DSCR", commMessage.getDscr());
                    // Code is sent as decimal text through Double.toString, so a code of 12
                    // becomes "12.0".
                    jcommMessage.put("Code", Double.toString(commMessage.getCode()));
                    jMessages.add(jcommMessage);
                }
            }
            jsonResponse.put("Messages", jMessages);

            return Response.status(200).entity(jsonResponse.toString()).build();
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.info("Unable to handle json request received : " + ex.toString());
            }
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.element("authorized", false);
            jsonResponse.element("note", "Exception in handling request");

            return Response.status(200).entity(jsonResponse.toString()).build();
        }
    }

    /**
     * Returns configuration parameters filtered by section and name. It follows the same ALL
     * convention and validation pattern as handleMessageRequest.
     */
    @Path("/gtx/params")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public Response handleParamRequest(
            @HeaderParam("VendorID") String vendorID,
            @HeaderParam("Credential") String credential,
            @HeaderParam("Password") String password,
            @HeaderParam("SiteId") String siteId,
            @HeaderParam("DeviceId") String deviceId,
            InputStream inputData) {
        try {
            // Perform the appropriate call to the REST service
            // Validate header info
            NetZcomRestResponse netZcomRestResponse = validateHeaderInfo(vendorID, credential, password, siteId, deviceId);
            if (!netZcomRestResponse.isSuccess()) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", netZcomRestResponse.getNote());

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            // Get json object from input stream
            JSONObject jsonRequest = ZPayHelper.parseFormDataRequestToJSONObject(inputData);
            if (jsonRequest == null) {
                if (log.isDebugEnabled()) {
                    log.info("Unable to convert Application-JSON request received");
                }
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", "Error handling request");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            String section = null;
            String name = null;

            if (jsonRequest.get("section") != null) {
                section = (String) jsonRequest.get("section");
            }
            if (jsonRequest.get("name") != null) {
                name = (String) jsonRequest.get("name");
            }
            // As with the message ids, both fields are checked and the last failing note wins.
            // With both missing, the reply says Missing Name.
            if (StrUtil.isEmpty(section)) {
                netZcomRestResponse.setSuccess(false);
                netZcomRestResponse.setNote("Missing Section");
            }
            if (StrUtil.isEmpty(name)) {
                netZcomRestResponse.setSuccess(false);
                netZcomRestResponse.setNote("Missing Name");
            }

            JSONObject jsonResponse = new JSONObject();
            if (netZcomRestResponse == null || !netZcomRestResponse.isSuccess()) {
                jsonResponse.element("Authorized", false);
                jsonResponse.element("Note", netZcomRestResponse.getNote());

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            jsonResponse.element("Authorized", true);
            // The reply from this endpoint carries the same Note text as the message endpoint.
            jsonResponse.element("Note", "Getting COMM-Messages");

            List<Param> params = new ArrayList<>();
            // ALL in one field becomes a null argument to getParams, so section ALL with name
            // Timeout calls getParams(null, "Timeout"). When both are ALL, getAllParams is used
            // instead.
            if ("ALL".equals(section.toUpperCase()) && "ALL".equals(name.toUpperCase())) {
                // Get all
                params = new ParamDataBean().getAllParams();
            } else if ("ALL".equals(name.toUpperCase())) {
                params = new ParamDataBean().getParams(section, null);
            } else if ("ALL".equals(section.toUpperCase())) {
                params = new ParamDataBean().getParams(null, name);
            } else {
                params = new ParamDataBean().getParams(section, name);
            }

            // Prepare JSONObject
            JSONArray jParams = new JSONArray();
            // Each Param becomes one object with five keys. A null or empty list gives an empty
            // Params array.
            if (params != null && params.size() > 0) {
                for (Param param : params) {
                    JSONObject jparam = new JSONObject();
                    jparam.put("Section", param.getSection());
                    jparam.put("Name", param.getName());
                    jparam.put("Value", param.getValue());
                    jparam.put("Type", param.getType());
                    jparam.put("Description", param.getDescription());
                    jParams.add(jparam);
                }
            }
            jsonResponse.put("Params", jParams);

            return Response.status(200).entity(jsonResponse.toString()).build();
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.info("Unable to handle json request received : " + ex.toString());
            }
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.element("authorized", false);
            jsonResponse.element("note", "Exception in handling request");

            return Response.status(200).entity(jsonResponse.toString()).build();
        }
    }

    /**
     * Adds the request amount to the client's balance and reports the new balance. It follows
     * handlePaymentRequest step for step, except that it calls handleAddBalance.
     */
    @Path("/gtx/transactions/credit")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public Response handleCreditRequest(
            @HeaderParam("VendorID") String vendorID,
            @HeaderParam("Credential") String credential,
            @HeaderParam("Password") String password,
            @HeaderParam("SiteId") String siteId,
            @HeaderParam("DeviceId") String deviceId,
            InputStream inputData) {
        try {
            // Perform the appropriate call to the REST service
            // Validate header info
            NetZcomRestResponse netZcomRestResponse = validateHeaderInfo(vendorID, credential, password, siteId, deviceId);
            if (!netZcomRestResponse.isSuccess()) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", netZcomRestResponse.getNote());

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            // Get json object from input stream
            JSONObject jsonRequest = ZPayHelper.parseFormDataRequestToJSONObject(inputData);
            if (jsonRequest == null) {
                if (log.isDebugEnabled()) {
                    log.info("Unable to convert Application-JSON request received");
                }
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", "Error handling request");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }

            // Call NetZcom Service
            NetZcomRestRequest netZcomRestRequest = getNetZcomRestRequest(jsonRequest, vendorID, credential, password, siteId, deviceId);
            if (netZcomRestRequest == null) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", "Exception in handling request");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            // The same positive-amount rule as the debit endpoint applies, so a credit of 0 is
            // refused with Invalid Amount before the service is reached.
            if (netZcomRestRequest.getAmount().lessThanOrEqualTo(Price.Zero)) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.element("authorized", false);
                jsonResponse.element("note", "Invalid Amount");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            Request netZcomRequest = getNetZcomRequest(netZcomRestRequest);
            Service netZcomservice = new Service();
            com.branevia.netzcom.Response netZcomResponse = netZcomservice.handleAddBalance(netZcomRequest);
            JSONObject jsonResponse = new JSONObject();
            // authorized and the note reflect the add call. The following balance query reuses the
            // same Request, so the reported balance is read after the credit attempt.
            jsonResponse.element("authorized", netZcomResponse.getAuthorized());
            jsonResponse.element("note", netZcomResponse.getScreenMessage());
            // Make another call to get the balance and send that back to the user
            netZcomResponse = netZcomservice.handleGetBalance(netZcomRequest);
            if (netZcomResponse.getAggregatedBalance() != null) {
                jsonResponse.element("aggregatedbalance", netZcomResponse.getAggregatedBalance().toString());
            }

            return Response.status(200).entity(jsonResponse.toString()).build();
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.info("Unable to handle json request received : " + ex.toString());
            }
            JSONObject jsonResponse = new JSONObject();
            jsonResponse.element("authorized", false);
            jsonResponse.element("note", "Exception in handling request");

            return Response.status(200).entity(jsonResponse.toString()).build();
        }
    }

    /**
     * Hands out ready cloud print jobs for the device named in DeviceId. The Server, Build and
     * Connector headers feed only the debug log line.
     */
    @Path("/gtx/printjobs/allnew")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public Response handleGetPrintJobsRequest(
            @Context HttpServletRequest request,
            @HeaderParam("VendorID") String vendorID,
            @HeaderParam("Credential") String credential,
            @HeaderParam("Password") String password,
            @HeaderParam("SiteId") String siteId,
            @HeaderParam("DeviceId") String deviceId,
            @HeaderParam("Server") String localHost,
            @HeaderParam("Build") String build,
            @HeaderParam("Connector") String connector,
            InputStream inputData) {
        try {
            // The remote address is logged and also stored on any job that is handed out,
            // recording which host claimed it.
            String ipAddressRequestCameFrom = request.getRemoteAddr();
            String requestMessage
                    = "Request Received for: "
                    + "Customer: " + credential + "| "
                    + "Site: " + siteId + "| "
                    + "Device " + deviceId + "| "
                    + "from IP Address: " + ipAddressRequestCameFrom + "|";
            if (!StrUtil.isEmpty(localHost)) {
                requestMessage = requestMessage + " Host: " + localHost + "|";
            }
            if (!StrUtil.isEmpty(build)) {
                requestMessage = requestMessage + " Build: " + build + "|";
            }
            if (!StrUtil.isEmpty(connector)) {
                requestMessage = requestMessage + " Connector: " + connector + "|";
            }
            // The request line is logged only when both debug logging and the extreme-logging
            // system property are on.
            if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                // Log requester
                log.debug(requestMessage);
            }

            // Perform the appropriate call to the REST service
            // Validate header info
            NetZcomRestResponse netZcomRestResponse = validateHeaderInfo(vendorID, credential, password, siteId, deviceId);

            JSONObject jsonResponse = new JSONObject();
            // The specific validation note is replaced by a fixed message here, unlike the other
            // endpoints, which echo it to the caller.
            if (netZcomRestResponse == null || !netZcomRestResponse.isSuccess()) {
                jsonResponse.element("Authorized", false);
                jsonResponse.element("Note", "Unable to validate the requester");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            // Authorized is set to true before the body is parsed. The failure branches below
            // overwrite it with false in the same object, because element replaces an existing
            // key.
            jsonResponse.element("Authorized", true);
            jsonResponse.element("Note", "Getting Print Jobs");

            // Get json object from input stream
            JSONObject jsonRequest = ZPayHelper.parseMultiPartDataRequestToJSONObject(inputData);
            if (jsonRequest == null) {
                if (log.isDebugEnabled()) {
                    log.info("Unable to convert Application-JSON request received");
                }
                jsonResponse.element("Authorized", false);
                jsonResponse.element("Note", "Error handling request. Last Print Job Key");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }

            // Build the NetZcom request from the json object
            NetZcomRestRequest netZcomRestRequest = getNetZcomRestRequest(jsonRequest, vendorID, credential, password, siteId, deviceId);
            if (netZcomRestRequest == null) {
                jsonResponse.element("Authorized", false);
                jsonResponse.element("Note", "Exception in handling request");

                return Response.status(200).entity(jsonResponse.toString()).build();
            }
            if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                // Log requester
                log.debug("   Trying to get jobs for : "
                        + "Site: " + siteId + "| "
                        + "Device " + deviceId + "| "
                        + "LastJobKey " + netZcomRestRequest.getLastJobKey() + "|"
                        + "| from IP Address: " + ipAddressRequestCameFrom + "|");
            }
            // Ready jobs are looked up by the DeviceId header value, the same name used to find
            // the device record below.
            List<CloudPrintJob> newlyReadyCloudJobs = new CloudPrintJobDataBean().getAllReadyJobs(deviceId);

            CloudPrintJobDataBean cloudPrintJobDataBean = new CloudPrintJobDataBean();
            // The device record is read once before the loop. If it is null, the disk check for
            // PDF and SPL files is applied.
            ZPayDevice cloudPrinter = new ZPayDeviceDataBean().getZPayDeviceByName(deviceId);

            if (newlyReadyCloudJobs != null && newlyReadyCloudJobs.size() > 0) {
                if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    log.debug("      Connector/DA got a list of "
                            + newlyReadyCloudJobs.size()
                            + " jobs for : "
                            + "Customer: " + credential + "| "
                            + "Device " + deviceId + "| "
                            + "from IP Address: " + ipAddressRequestCameFrom + "|");
                }
                JSONArray jPrintJobs = new JSONArray();
                PrintJob printJob = null;
                // Stops at the first job that still has a current print job
                for (int i = 0; i < newlyReadyCloudJobs.size() && printJob == null; i++) {
                    CloudPrintJob cloudPrintJob = newlyReadyCloudJobs.get(i);
                    // Determine if file is ready or not
                    printJob = new PrintJobDataBean().getCurrentPrintJob(cloudPrintJob.getPrintjobKey());
                    // A ready job whose print job is gone is marked DOWNLOAD_TIME_EXPIRED with a
                    // fresh timestamp, saved, and the loop moves on. For example, with three ready
                    // jobs where the first has no print job, the first is expired, the second ends
                    // the loop, and the third is not looked at in this call.
                    if (printJob == null) {
                        cloudPrintJob.setStatus(CloudPrintJobStatus.DOWNLOAD_TIME_EXPIRED);
                        cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
                        cloudPrintJob = cloudPrintJobDataBean.persist(cloudPrintJob);
                    } else if (cloudPrintJob != null && !StrUtil.isEmpty(cloudPrintJob.getPrintName())) {
                        // Check PDF and SPL files
                        boolean filesAvailable = false;
                        // This branch is reached only when the job has a print name. A job with a
                        // print job but no print name still ends the loop and sends nothing. Every
                        // -CD in the document title is removed to form the file name, so
                        // Report-CD.pdf becomes Report.pdf.
                        String fileName = printJob.getDocumentTitle().replace("-CD", "");
                        // Devices set to PDF-only output skip the disk check. For all other
                        // devices, both files must exist before the job is offered.
                        if (cloudPrinter != null && cloudPrinter.isPdfOutputOnly()) {
                            filesAvailable = true;
                        } else {
                            // With print job key 42 and file name Report.pdf, the two paths end in
                            // PTJ42_Report.pdf and PTJ42_.SPL inside the fixed Upload\Jobs folder
                            // on the server's local disk.
                            String pdfFileName = "C:\\inetpub\\wwwroot\\Upload\\Jobs\\PTJ" + printJob.getKey() + "_" + fileName;
                            String splFileName = "C:\\inetpub\\wwwroot\\Upload\\Jobs\\PTJ" + printJob.getKey() + "_" + ".SPL";
                            File pdfFile = new File(pdfFileName);
                            File splFile = new File(splFileName);

                            if (pdfFile.exists() && splFile.exists()) {
                                filesAvailable = true;
                            }
                        }

                        // If either file is missing, nothing about the job is changed or saved,
                        // and the loop still ends because printJob is set.
                        if (filesAvailable) {

                            JSONObject jPrintJob = new JSONObject();
                            jPrintJob.put("UserName", cloudPrintJob.getPrintName());
                            jPrintJob.put("FileName", fileName);
                            jPrintJob.put("JobID", printJob.getKey());
                            if (!StrUtil.isEmpty(cloudPrintJob.getPassCode())) {
                                jPrintJob.put("PassCode", cloudPrintJob.getPassCode());
                            } else {
                                jPrintJob.put("PassCode", null);
                            }
                            // Copies, Duplex and Color are sent as strings such as "2" and "true",
                            // not as JSON numbers or booleans.
                            jPrintJob.put("Copies", Integer.toString(cloudPrintJob.getCopies()));
                            // Handle Duplex
                            if (cloudPrintJob.isDuplex()) {
                                jPrintJob.put("Duplex", "true");
                            } else {
                                jPrintJob.put("Duplex", "false");
                            }
                            // Handle Color
                            if (cloudPrintJob.isColor()) {
                                jPrintJob.put("Color", "true");
                            } else {
                                jPrintJob.put("Color", "false");
                            }
                            // Handle Custom Page Range
                            if (!StrUtil.isEmpty(cloudPrintJob.getPageRange())
                                    && !"undefined".equalsIgnoreCase(cloudPrintJob.getPageRange())) {
                                // An empty page range, or the literal text undefined in any letter
                                // case, is replaced by none.
                                jPrintJob.put("PageRange", cloudPrintJob.getPageRange());
                            } else {
                                jPrintJob.put("PageRange", "none");
                            }
                            // Handle Page Count
                            try {
                                // PageCount is sent as the print job's total pages. If reading it
                                // throws, a count of 1 is sent instead.
                                if (printJob != null) {
                                    jPrintJob.put("PageCount", printJob.getTotalPages());
                                }

                            } catch (Exception ex) {
                                jPrintJob.put("PageCount", 1);
                            }
                            jPrintJobs.add(jPrintJob);
                            // Record that the job was handed out
                            cloudPrintJob.setRetry(1);
                            cloudPrintJob.setLastUpdate(new Timestamp(System.currentTimeMillis()));
                            // Log who is claiming
                            cloudPrintJob.setHostIP(ipAddressRequestCameFrom);
                            cloudPrintJob.setHostName(netZcomRestRequest.getHost());
                            cloudPrintJob.setApplication(netZcomRestRequest.getApplication());
                            cloudPrintJob.setBuild(netZcomRestRequest.getBuild());
                            // The claim is saved before the response is built, so it is recorded
                            // even if the client never receives the reply.
                            cloudPrintJob = cloudPrintJobDataBean.persist(cloudPrintJob);
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("Either SPL or PDF is not ready for DA for " + printJob.getKey());
                            }
                        }
                    }
                }
                // The array holds zero or one job, depending on whether the first job that has a
                // print job also passed the print-name and file checks.
                jsonResponse.put("PrintJobs", jPrintJobs);
            } else {
                // With no ready jobs, the reply still has Authorized true and an empty PrintJobs
                // array.
                JSONArray jPrintJobs = new JSONArray();
                jsonResponse.put("PrintJobs", jPrintJobs);
                if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()) {
                    log.debug("      Connector/DA got a list of 0 jobs for : "
                            + "Customer: " + credential + "| "
                            + "Device " + deviceId + "| "
                            + "LastJobKey " + netZcomRestRequest.getLastJobKey() + "|"
                            + "| from IP Address: " + ipAddressRequestCameFrom + "|");
                }
            }

            return Response.status(200).entity(jsonResponse.toString()).build();

        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.info("Unable to handle json request received : " + ex.toString());
            }
            JSONObject jsonResponse = new JSONObject();
            // The catch uses capitalized keys, matching the rest of this endpoint.
            jsonResponse.element("Authorized", false);
            jsonResponse.element("Note", "Exception in handling request");

            return Response.status(200).entity(jsonResponse.toString()).build();
        }
    }

    /**
     * Builds the netzcom Request from the merged REST request. The amount is converted with
     * toBigDecimal, the device id fills both DeviceID and MAC, and the service is asked to
     * generate the transaction id. Being synchronized, concurrent calls on the same resource
     * instance run one at a time.
     */
    private synchronized Request getNetZcomRequest(NetZcomRestRequest netZcomRestRequest) {
        // Generate request
        Request netZcomRequest = new Request();
        ClientAuthentication clientAuthentication = new ClientAuthentication();
        netZcomRequest.setAmount(netZcomRestRequest.getAmount().toBigDecimal());
        netZcomRequest.setDeviceID(netZcomRestRequest.getDeviceId());
        netZcomRequest.setMAC(netZcomRestRequest.getDeviceId());
        netZcomRequest.setGenerateTransactionID(true);
        netZcomRequest.setOfflineMode(false);
        // Card type "1" and transaction code "0" are the same for every request built here.
        netZcomRequest.setPaymentCardType("1");
        netZcomRequest.setTransactionCode("0");
        // The PIN is copied only when PIN use is enabled. Otherwise the flag is cleared and no PIN
        // is set.
        if (netZcomRestRequest.isUserPINenabled()) {
            netZcomRequest.setUserPINEnabled(true);
            netZcomRequest.setUserPIN(netZcomRestRequest.getUserPIN());
        } else {
            netZcomRequest.setUserPINEnabled(false);
        }

        netZcomRequest.setVendorID(netZcomRestRequest.getVendorId());

        // Build ClientAuthentication
        if (netZcomRestRequest.getAuthType().equals(AuthType.CLIENT_ID)) {
            clientAuthentication.setAuthType(AuthType.CLIENT_ID);
            clientAuthentication.setClientID(netZcomRestRequest.getClientID());
        } else if (netZcomRestRequest.getAuthType().equals(AuthType.CARD_NUMBER)) {
            clientAuthentication.setAuthType(AuthType.CARD_NUMBER);
            clientAuthentication.setCardNumber(netZcomRestRequest.getCardNumber());
        } else if (netZcomRestRequest.getAuthType().equals(AuthType.NETWORK_ID)) {
            // A network id is stored through setClientID under the NETWORK_ID type, so the type,
            // not the field, tells the service which identifier it holds.
            clientAuthentication.setAuthType(AuthType.NETWORK_ID);
            clientAuthentication.setClientID(netZcomRestRequest.getNetworkID());
        }

        netZcomRequest.setClientAuthentication(clientAuthentication);

        return netZcomRequest;
    }

    /**
     * Merges the header values into the parsed body. They are set after parsing, so any vendor,
     * credential, password, site or device given in the body is overwritten by the header value,
     * even when that header is null.
     */
    private synchronized NetZcomRestRequest getNetZcomRestRequest(
            JSONObject jsonRequest, String vendorID, String credential,
            String password, String siteId, String deviceId) {
        // Parse json object to NetZcomRestRequest
        NetZcomRestRequest netZcomRestRequest = ZPayHelper.parseNetZcomRest(jsonRequest);
        // A null parse result is passed back as null, which each of the four calling endpoints
        // turns into the Exception in handling request note.
        if (netZcomRestRequest == null) {
            return null;
        }
        netZcomRestRequest.setVendorId(vendorID);
        netZcomRestRequest.setCredential(credential);
        netZcomRestRequest.setPassword(password);
        netZcomRestRequest.setSiteId(siteId);
        netZcomRestRequest.setDeviceId(deviceId);

        return netZcomRestRequest;
    }

    /**
     * Checks the headers in a fixed order and stops at the first failure, returning a response
     * whose note names it. Customer, site and device are each looked up by name, and then the
     * device's own customer and site keys must resolve to those same records. Only the
     * disabled-NetZCorePay return and the final return set success to true.
     */
    private synchronized NetZcomRestResponse validateHeaderInfo(String vendorID, String credential, String password, String siteId, String deviceId) {
        NetZcomRestResponse restResponse = new NetZcomRestResponse();
        // With NetZCorePay disabled, no header is checked at all, so even empty credentials pass.
        if (!SystemProperties.getInstance().isNetZCorePayEnabled()) {
            restResponse.setSuccess(true);
            restResponse.setNote("Validated header info.");
            return restResponse;
        }
        // 1- Check Header Information
        // 1a. Checks Credential
        if (StrUtil.isEmpty(credential)) {
            // Failure returns set only the note and leave success untouched. With all three
            // headers empty, the first check wins and the note is Credential was not provided.
            restResponse.setNote("Credential was not provided");
            return restResponse;
        }
        // 1b. Checks Site ID
        if (StrUtil.isEmpty(siteId)) {
            restResponse.setNote("Site ID was not provided");
            return restResponse;
        }
        // 1c. Checks Device ID
        if (StrUtil.isEmpty(deviceId)) {
            restResponse.setNote("Device ID was not provided");
            return restResponse;
        }
        // 2- Check if Customer is found
        ZPayCustomer zPayCustomer = null;
        ZPayCustomerDataBean zPayCustomerDataBean = new ZPayCustomerDataBean();
        try {
            // Lookup errors are logged at debug and turned into a note, so they never reach the
            // calling endpoint's own catch block.
            zPayCustomer = zPayCustomerDataBean.getZPayCustomerByName(credential);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when trying to get Customer: " + ex.getMessage());
            }
            restResponse.setNote("Exception when trying to get Customer");
            return restResponse;
        }
        if (zPayCustomer == null) {
            restResponse.setNote("Customer is not found.");
            return restResponse;
        }
        // 3- Check the Customer's password (stored RC4-encoded with the Sm7 key)
        if (!zPayCustomer.isPassword(password)) {
            restResponse.setNote("Invalid Credential or Password");
            return restResponse;
        }

        // 5- Check if Site Code is found
        ZPaySite zPaySite = null;
        ZPaySiteDataBean zPaySiteDataBean = new ZPaySiteDataBean();
        try {
            // The site is found by using the SiteId header as a name, the same way the customer
            // was found by Credential.
            zPaySite = zPaySiteDataBean.getZPaySiteByName(siteId);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when trying to get Site: " + ex.getMessage());
            }
            restResponse.setNote("Exception when trying to get Site");
            return restResponse;
        }
        if (zPaySite == null) {
            restResponse.setNote("Site is not found.");
            return restResponse;
        }
        // 6- Check if Device is found
        ZPayDevice zPayDevice = null;
        ZPayDeviceDataBean zPayDeviceDataBean = new ZPayDeviceDataBean();

        try {
            // The device is found by using the DeviceId header as a name, the same lookup the
            // print job endpoint repeats later.
            zPayDevice = zPayDeviceDataBean.getZPayDeviceByName(deviceId);
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when trying to get Device: " + ex.getMessage());
            }
            restResponse.setNote("Exception when trying to get Device");
            return restResponse;
        }
        if (zPayDevice == null) {
            restResponse.setNote("Device is not found.");
            return restResponse;
        }

        ZPayCustomer deviceCustomer = null;
        ZPaySite deviceSite = null;

        // 7- Check Device's Customer info

        try {
            // The device's customer is loaded by key through the same data bean and compared with
            // equals to the customer named in the header. A valid device that belongs to another
            // customer is refused.
            deviceCustomer = zPayCustomerDataBean.getZPayCustomer(zPayDevice.getCustomerKey());
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when trying to get Device's Customer: " + ex.getMessage());
            }
            restResponse.setNote("Exception when trying to get Customer info for the Device");
            return restResponse;
        }
        if (deviceCustomer == null) {
            restResponse.setNote("Unable to find the Customer or Credential for the Device");
            return restResponse;
        }
        if (!deviceCustomer.equals(zPayCustomer)) {
            restResponse.setNote("Invalid Customer or Credential for the Device ID provided");
            return restResponse;
        }
        // 8- Check Device's Site info
        try {
            // The device's site is resolved by its key and must equal the site named in SiteId. A
            // device registered at a different site fails here even when the customer matches.
            deviceSite = zPaySiteDataBean.getZPaySite(zPayDevice.getSiteKey());
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug("Exception when trying to get Device's site code: " + ex.getMessage());
            }
            restResponse.setNote("Exception when trying to get site info for the Device");
            return restResponse;
        }
        if (deviceSite == null) {
            restResponse.setNote("Unable to find the SiteCode for the Device");
            return restResponse;
        }
        if (!deviceSite.equals(zPaySite)) {
            restResponse.setNote("Invalid SiteCode or for the Device ID provided");
            return restResponse;
        }

        // Reached only when every lookup succeeded and both the device's customer and its site
        // match the ones named in the headers.
        restResponse.setSuccess(true);
        restResponse.setNote("Validated header info.");
        return restResponse;
    }

}
