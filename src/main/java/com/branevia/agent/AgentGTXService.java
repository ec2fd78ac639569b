/*
 * Exposes JAX-RS endpoints under /service through which print agents and stations register, record
 * archived print jobs, list them and mark them purged. Each POST handler reads its inputs from
 * HTTP headers, hands them to a data bean, manager or client created for that call, and answers
 * with a small JSON object carrying success and note. Every caught failure is still returned with
 * status 200 and success false, so callers must check the success flag rather than the status
 * code. Only the purge handler opens its own SQL work unit; the other handlers create none
 * themselves.
 */
package com.branevia.agent;

import com.valvizo.connector.AgentToGTXInprocessClient;
import com.valvizo.databean.JobArchiveDataBean;
import com.valvizo.paypoint.PayStationManager;
import com.valvizo.sql.SqlWorkUnit;
import com.valvizo.types.JobArchiveType;
import com.valvizo.types.PrintSpoolerType;
import com.valvizo.types.XmlRpcType;
import com.valvizo.value.JobArchive;
import com.valvizo.xmlrpc.BaseGTXXmlRpcServerBean;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/service")
public class AgentGTXService
{
	private static final Logger log = LoggerFactory.getLogger(AgentGTXService.class);

	/**
	 * Plain GET liveness check that returns a fixed HTML page without touching the database or any
	 * other bean, so it answers as long as the web layer is up.
	 */
	@Path("/gtxactive")
	@GET
	@Produces("text/html")
	public String responseHTML() 
	{
		if (log.isDebugEnabled()) 
		{
			log.info("Someone is checking if the GTX Agent Service is active");
		}
		return "<html> <title>GTX Agent Service</title><body><h2>It is GTX Agent Service. For more information, please contact <a href=\"http://vendor.example\"> Vendor Support</body></h2></html> ";
	}
	
	/**
	 * All inputs come from request headers, so a missing header reaches the registration call as
	 * null.
	 */
	@Path("/registration")
	@POST
	@Produces("application/json")
	@Consumes("multipart/form-data")
	public Response handleRegistrationRequest(@HeaderParam("printServerName") String printServerName,
											 					@HeaderParam("spoolerTypeKey") Integer spoolerTypeKey,
											 					@HeaderParam("osName") String osName,
											 					@HeaderParam("osVersion") String osVersion,
											 					@HeaderParam("javaVersion") String javaVersion,
	                            InputStream inputData) 
	{
  	try 
  	{
  		// A fresh in-process client is built for each request, so no client state is shared
  		// between calls.
  		AgentToGTXInprocessClient agentToGTXInprocessClient = new AgentToGTXInprocessClient();
  		agentToGTXInprocessClient.registerAgent(printServerName, PrintSpoolerType.findByKey(spoolerTypeKey), osName, osVersion, javaVersion);
  		JSONObject jsonResponse = new JSONObject();
  		jsonResponse.element("success", true);
  		jsonResponse.element("note", "registered Agent");
	    return Response.status(200).entity(jsonResponse.toString()).build();
  	} catch (Exception ex) 
  	{
  		// Any exception becomes success false with status 200; its text is logged only when debug
  		// logging is enabled.
  		if (log.isDebugEnabled()) 
  		{
  			log.info("Unable to handle json request received : " + ex.toString());
  		}
  		JSONObject jsonResponse = new JSONObject();
  		jsonResponse.element("success", false);
  		jsonResponse.element("note", "Exception in handling request");
      return Response.status(200).entity(jsonResponse.toString()).build();
		}
	}
	
	@Path("/archivejob")
	@POST
	@Produces("application/json")
	@Consumes("multipart/form-data")
	public Response handleArchiveJobRequest(@HeaderParam("serverKey") Integer serverKey,
			 					@HeaderParam("queueNo") Integer queueNo, 
			 					@HeaderParam("jobKey") Integer jobKey, 
			 					@HeaderParam("fileName") String fileName,
	                            InputStream inputData) 
	{
  	try 
  	{
  		JobArchive jobArchive = new JobArchive();
  		jobArchive.setPrintServerKey(serverKey);
  		jobArchive.setPrintQueueNum(queueNo);
  		// The target queue is set equal to the source queue, so archive entries created here never
  		// name a different target queue.
  		jobArchive.setTargetQueueNum(queueNo);
  		jobArchive.setPrintjobkey(jobKey);
  		jobArchive.setFileName(fileName);
  		// The persisted value replaces the local reference, but only the fixed success note goes
  		// back to the caller.
  		jobArchive = new JobArchiveDataBean().persist(jobArchive);
  		JSONObject jsonResponse = new JSONObject();
  		jsonResponse.element("success", true);
  		jsonResponse.element("note", "Archived Job");
	    return Response.status(200).entity(jsonResponse.toString()).build();
  	} catch (Exception ex) 
  	{
  		if (log.isDebugEnabled()) 
  		{
  			log.info("Unable to handle json request received : " + ex.toString());
  		}
  		JSONObject jsonResponse = new JSONObject();
  		jsonResponse.element("success", false);
  		jsonResponse.element("note", "Exception in handling request");
      return Response.status(200).entity(jsonResponse.toString()).build();
		}
	}
	
	@Path("/archivedjob")
	@POST
	@Produces("application/json")
	@Consumes("multipart/form-data")
	public Response handleArchivedJobRequest(@HeaderParam("serverKey") Integer serverKey,
			 					@HeaderParam("queueNo") Integer queueNo) 
	{
  	try 
  	{
	  	JobArchiveDataBean jobArchiveDataBean = new JobArchiveDataBean();
	  	JSONObject jsonResponse = new JSONObject();
	  	List<JobArchive> currentArchivedJobs = jobArchiveDataBean.getCurrentJobArchives(serverKey, queueNo);
	  	JSONArray fileNames = new JSONArray();
	  	// A null or empty result is not an error: the response then carries an empty filenames
	  	// array, while two archives give entries shaped like [{"filename":"a"},{"filename":"b"}].
	  	if ((currentArchivedJobs != null) && (currentArchivedJobs.size() > 0)) {
	  		for (JobArchive jobArchive : currentArchivedJobs) 
	  		{
	  			JSONObject fileName = new JSONObject();
	  			fileName.put("filename", jobArchive.getFileName());
	  			fileNames.add(fileName);
	  		}
	  	} 
  		jsonResponse.element("success", true);
  		jsonResponse.element("note", "Archived Jobs");
  		jsonResponse.put("filenames", fileNames);
	    return Response.status(200).entity(jsonResponse.toString()).build();
  	} catch (Exception ex) 
  	{
  		if (log.isDebugEnabled()) 
  		{
  			log.info("Unable to handle archivedjob request for Server " + serverKey + " QueueNumber: " + queueNo + ": " + ex.toString());
  		}
  		JSONObject jsonResponse = new JSONObject();
  		jsonResponse.element("success", false);
  		jsonResponse.element("note", "Exception in handling request");
      return Response.status(200).entity(jsonResponse.toString()).build();
		}
	}
	
	@Path("/purgejob")
	@POST
	@Produces("application/json")
	@Consumes("multipart/form-data")
	public Response handlePurgeJobRequest(@HeaderParam("serverKey") Integer serverKey,
			 					@HeaderParam("queueNo") Integer queueNo, 
			 					@HeaderParam("fileName") String fileName,
	                            InputStream inputData) 
	{
		// The work unit is created outside the try so that the catch and finally blocks can reach
		// it whatever happens inside.
		SqlWorkUnit workUnit = SqlWorkUnit.requiresNew();
  	try 
  	{
  		workUnit.begin();
  		// The data bean is bound to this work unit, so both lookups and any persist share one
  		// transaction.
  		JobArchiveDataBean jobArchiveDataBean = new JobArchiveDataBean(workUnit);
  		// intValue() on a missing serverKey or queueNo header throws, which lands in the catch and
  		// requests a rollback.
  		JobArchive jobArchive = jobArchiveDataBean.getJobArchive(serverKey.intValue(), queueNo.intValue(), fileName);
  		if (jobArchive != null) 
  		{
  			// Purging is a soft delete: the record is kept, marked with the Purge archive type and
  			// flagged deleted, then saved.
  			jobArchive.setArchiveType(JobArchiveType.Purge);
  			jobArchive.setDeleted(true);
  			jobArchiveDataBean.persist(jobArchive);
  		} else 
  		{
  			log.debug("Unable to find ArchivedJob for purging using ServerKey:" + serverKey + "|QueueNo:" + queueNo + "|FileName:" + fileName);
  			// Fallback when no archive matches by file name: a name shorter than 12 characters is
  			// tried as a numeric print job key, so "1234" looks up print job key 1234, while
  			// "report.pdf" fails to parse and is silently skipped.
  			if ((fileName != null) && (fileName.length() < 12)) {
	  			try 
	  			{
	  				int printJobKey = Integer.parseInt(fileName);
	    	  	jobArchive = jobArchiveDataBean.getJobArchive(serverKey.intValue(), queueNo.intValue(), printJobKey);
	    	  	if (jobArchive != null) 
	    	  	{
	      			jobArchive.setArchiveType(JobArchiveType.Purge);
	      			jobArchive.setDeleted(true);
	      			jobArchiveDataBean.persist(jobArchive);
	      			log.debug("+++ Purged ArchivedJob using ServerKey:" + serverKey + "|QueueNo:" + queueNo + "|PrintJobKey:" + printJobKey);
	    	  	}
	  			} catch (NumberFormatException numEx) {}
  			}
  		}
  		// Success is returned even when neither lookup found an archive, so the caller sees the
  		// same answer for a known and an unknown file.
  		JSONObject jsonResponse = new JSONObject();
  		jsonResponse.element("success", true);
  		jsonResponse.element("note", "Purged Job");
	    return Response.status(200).entity(jsonResponse.toString()).build();
  	} catch (Exception ex) 
  	{
  		// A rollback is requested here; end() in the finally block still runs on this path as on
  		// every other.
  		workUnit.rollbackOnEnd();
  		if (log.isDebugEnabled()) 
  		{
  			log.info("Unable to handle json request received : " + ex.toString());
  		}
  		JSONObject jsonResponse = new JSONObject();
  		jsonResponse.element("success", false);
  		jsonResponse.element("note", "Exception in handling request");
      return Response.status(200).entity(jsonResponse.toString()).build();
		} finally 
		{
			// A failure while ending the unit is only logged and cannot change the response, which
			// the return in try or catch has already built.
			try 
			{
				workUnit.end();
			} catch (Exception endEx) 
			{
				log.error("Error releasing database connection in handlePurgeJobRequest", endEx);
			}
		}
	}
	
	@Path("/registerstation")
	@POST
	@Produces("application/json")
	@Consumes("multipart/form-data")
	public Response handleRegisterStationRequest(@Context HttpServletRequest request,
			 					@HeaderParam("stationName") String stationName,
			 					@HeaderParam("osName") String osName,
			 					@HeaderParam("osVersion") String osVersion,
			 					@HeaderParam("javaVersion") String javaVersion,
	                            InputStream inputData) 
	{
  	try 
  	{
  		// The caller's IP comes from the servlet request rather than a header, and is what gets
  		// registered against the station name.
  		String ipAddressRequestCameFrom = request.getRemoteAddr();
  		if (log.isDebugEnabled()) 
  		{
  			log.debug("Request to register Station " + stationName + " with OS " + osName + "and Version " + osVersion + " running Java " + javaVersion + " requested from IP " + ipAddressRequestCameFrom);
  		}
      BaseGTXXmlRpcServerBean gtxXmlRpcServerBean = new BaseGTXXmlRpcServerBean();
      gtxXmlRpcServerBean.setXmlRpcType(XmlRpcType.StationToGTX);
      // The pay station record is enforced only when registerIP returns true; when it returns
      // false the handler still answers success true.
      if (gtxXmlRpcServerBean.registerIP(ipAddressRequestCameFrom, stationName)) 
      {
      	PayStationManager payStationManager = new PayStationManager();
      	payStationManager.enforcePayStationExistence(stationName, osName, osVersion, javaVersion);
      }
      log.debug("Registerd Station: " + stationName + " with OS Name: " + osName + " OS Version: " + osVersion + " and Java: " + javaVersion);
  		JSONObject jsonResponse = new JSONObject();
  		jsonResponse.element("success", true);
  		jsonResponse.element("note", "Registed Station");
	    return Response.status(200).entity(jsonResponse.toString()).build();
  	} catch (Exception ex) 
  	{
  		if (log.isDebugEnabled()) 
  		{
  			log.info("Unable to handle json request received : " + ex.toString());
  		}
  		JSONObject jsonResponse = new JSONObject();
  		jsonResponse.element("success", false);
  		jsonResponse.element("note", "Exception in handling request");
      return Response.status(200).entity(jsonResponse.toString()).build();
		}
	}
	
}
