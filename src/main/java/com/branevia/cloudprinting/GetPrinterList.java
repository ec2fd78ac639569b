/*
 * Answers a multipart POST with the names of the active print queues on the first print server,
 * once the caller's form credentials check out. SecureID selects a customer whose password must
 * match SecureKey, and SiteCode must name a device whose customer key equals that customer's key.
 * Failed checks and exceptions both return status 200 with success false, told apart only by their
 * notes.
 */
package com.branevia.cloudprinting;

import com.valvizo.databean.PrintQueueDataBean;
import com.valvizo.databean.PrintServerDataBean;
import com.valvizo.databean.ZPayCustomerDataBean;
import com.valvizo.databean.ZPayDeviceDataBean;
import com.valvizo.types.PrintQueueState;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;
import com.valvizo.value.ZPayCustomer;
import com.valvizo.value.ZPayDevice;
import com.sun.jersey.multipart.FormDataParam;

import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/getprinterlist")
public class GetPrinterList {

	private final static Logger log = LoggerFactory.getLogger(GetPrinterList.class);

	@POST
	@Produces("application/json")
	@Consumes("multipart/form-data")
	public Response handleGetListRequest(@FormDataParam("SecureID") String secureID,
			          @FormDataParam("SecureKey") String secureKey,
			          @FormDataParam("SiteCode") String siteCode){
		NetPrintRequest netPrintRequest = new NetPrintRequest();
		netPrintRequest.setSecureID(secureID);
		netPrintRequest.setSecureKey(secureKey);
		netPrintRequest.setSiteCode(siteCode);
		try {
			// SecureID and SecureKey are a NetZcorePay customer's name and password, SiteCode its device
			ZPayCustomer zPayCustomer = new ZPayCustomerDataBean().getZPayCustomerByName(secureID);
			ZPayDevice zPayDevice = new ZPayDeviceDataBean().getZPayDeviceByName(siteCode);
			// Unknown customer, wrong password, unknown device and a device of another customer
			// all give the same note, so the caller cannot tell which check failed.
			if (zPayCustomer == null || !zPayCustomer.isPassword(secureKey)
					|| zPayDevice == null || zPayDevice.getCustomerKey() != zPayCustomer.getKey()) {
				JSONObject jsonResponse = new JSONObject();
				jsonResponse.element("success", false);
				jsonResponse.element("note", "Invalid SecureID, SecureKey or SiteCode");
				return Response.status(200).entity(jsonResponse.toString()).build();
			}
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.element("success", true);
			PrintServerDataBean printServerDataBean = new PrintServerDataBean();
			// Only the first server returned is used; an empty list makes get(0) throw, which ends
			// in the exception response.
			PrintServer printServer = printServerDataBean.getAllPrintServers().get(0);
			PrintQueueDataBean printQueueDataBean = new PrintQueueDataBean();
			List<PrintQueue> printQueues = printQueueDataBean.getPrintQueues(printServer.getKey());
			List<String> queueNames = new LinkedList<String>();
			for (PrintQueue printQueue : printQueues) {
				// Queues in any state other than ACTIVE are left out of the list.
				if (printQueue.getPrintQueueState().equals(PrintQueueState.ACTIVE)) {
					queueNames.add(printQueue.getQueueName());
				}
			}
			// The names are sent as one string built by List.toString, so two active queues A and
			// B give "[A, B]" rather than a JSON array.
			jsonResponse.element("printer", queueNames.toString());
			return Response.status(200).entity(jsonResponse.toString()).build();
		} catch (Exception ex) {
			if (log.isDebugEnabled()) {
				log.debug("Exception: " + ex.getMessage());
			}
			JSONObject jsonResponse = new JSONObject();
      jsonResponse.element("success", false);
      jsonResponse.element("note", "Exception while processing file");
      return Response.status(200).entity(jsonResponse.toString()).build();
		}
	}
	
}
