/*
 * Polls a cloud print server for new print jobs for one mobile service account and hands each job
 * to ClientHelper for download and printing. Instances are cached per service account key by
 * getInstance, and processAllJobs does one polling pass: it picks a print queue, posts a multipart
 * request with the last processed job key, turns the JSON reply into a ZprintJobListResponse via
 * getJobListResponse, then walks the jobs. The highest job ID seen is kept in the shared account
 * object and persisted through the AgentToGTXChannel so the next poll asks only for newer jobs.
 * The running flag is true for the duration of a pass and is read through isRunning.
 */
package com.valvizo.connector.client.zcoreprint;

import com.valvizo.connector.AgentToGTXChannel;
import com.valvizo.connector.client.ClientHelper;
import com.valvizo.connector.client.zcoreprint.data.ZprintJobInfo;
import com.valvizo.connector.client.zcoreprint.data.ZprintJobListResponse;
import com.valvizo.system.SystemProperties;
import com.valvizo.system.Version;
import com.valvizo.util.StrUtil;
import com.valvizo.value.MobileServiceAccount;
import com.valvizo.value.PrintQueue;
import com.valvizo.value.PrintServer;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;
import com.sun.jersey.multipart.FormDataMultiPart;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZcorePrintApiClient {
	
	private static final Logger log = LoggerFactory.getLogger(ZcorePrintApiClient.class);
	
	/**
	 * Relative REST path of the pending-jobs endpoint; it is appended to the account's base URL,
	 * with or without the fallback port.
	 */
	private static final String PENDING_JOBS_ALL_USERS_PATH = "netZcom/rest/v4/gtx/printjobs/allnew";
	
	/**
	 * Port and path prefix for job downloads; the job ID, an underscore and a file name or
	 * extension are appended directly, so there is no separator between "PTJ" and the ID.
	 */
	private static final String DOWNLOAD_BASE_LINK = ":7779/Jobs/PTJ";
	
	private Client client;
	private boolean running = false;
	
	/**
	 * One client per service account key; getInstance fills it lazily and entries are never
	 * removed.
	 */
	private static Map<Integer, ZcorePrintApiClient> cachedClients = new HashMap<Integer, ZcorePrintApiClient>();
	
	private MobileServiceAccount mService;
	private int serviceKey;
	
	private URI baseUri;
	
	/**
	 * Only reachable through getInstance, so each key gets a single instance; the Jersey client
	 * created here is replaced by processAllJobs on every pass.
	 */
	private ZcorePrintApiClient(int serviceKey) {
		this.serviceKey = serviceKey;
		client = Client.create();
	}
	
	/**
	 * Returns an already created client if one exists. 
	 * If none exists (based on the service account key) it will be created & returned.
	 * All subsequent calls with the same service account will return this instance.
	 * @param serviceAccount the mobile service account
	 * @return the cached or newly created client
	 */
	public static ZcorePrintApiClient getInstance(MobileServiceAccount serviceAccount) {
		
		ZcorePrintApiClient apiClient = null;
		try {
			
			// Get the instance of the service which is based on the service account key
			if (cachedClients.containsKey(serviceAccount.getKey())) {
				apiClient = cachedClients.get(serviceAccount.getKey());
			} else {
				apiClient = new ZcorePrintApiClient(serviceAccount.getKey());
				apiClient.setMobileService(serviceAccount);
				cachedClients.put(serviceAccount.getKey(), apiClient);
			}
			return apiClient;
			
		} catch (RuntimeException ex) {
			log.error("ePRINTit client get instance failed.", ex);
			throw ex; 
		}
	}
	
	/**
	 * Processes outstanding print jobs
	 */
	public void processAllJobs(PrintServer printServer, AgentToGTXChannel agentToGTXChannel, List<PrintQueue> printQueues,
					MobileServiceAccount mobileServiceAccount) {

		running = true;
		ClientResponse response = null;
		// The account passed in replaces the one stored at creation, so later reads of mService in
		// this pass use the caller's current account.
		mService = mobileServiceAccount;
		try {
			PrintQueue printQueue = null;
			
			baseUri = URI.create(mService.getBaseURL());
			
			// Snapshot of the key at the start of the pass; after the job loop it is compared with
			// the updated key to decide whether the account must be persisted.
			Integer lastJobKey=0;
			if (mService!=null && mService.getLastJobKey()!=null) {
				
				lastJobKey=mService.getLastJobKey();
			} else if (mService!=null && mService.getLastJobKey()==null) {
				
				// An account with no key yet starts from 0 and is saved immediately; a failed save
				// is only logged and the pass continues.
				mService.setLastJobKey(0);
				try {
					agentToGTXChannel.updateMobileServiceAccount(mService);
				} catch (Exception exSer) {
					
					log.debug("Exception: " + exSer.toString());
				}
			}
			
			// A positive configured queue number is looked up on the print server; if that lookup
			// throws, printQueue stays null. Otherwise the first queue of the given list is used,
			// or null when the list is null or empty.
			if (mobileServiceAccount.getMobileServiceQueueNo()>0) {
				// Connector Account should have a default print queue set
				
				try {
					// is set to something. Let's respect their choice 
					printQueue = agentToGTXChannel.getPrintQueue(printServer.getKey(), mobileServiceAccount.getMobileServiceQueueNo());
				} catch (Exception gettingPrintQueue) {
					if (log.isDebugEnabled()) {
						log.debug("Exception when trying to get mobile default print queue: " + gettingPrintQueue.getMessage());
					}
				}
			} else {
				
				// Let's go through the list and see the first one in the list
				if (printQueues!=null && printQueues.size()>0) {
					printQueue = printQueues.get(0);
				}
			}
			
			final String acceptHeader = "application/json";  
			client = Client.create();
			
			WebResource webResource = client
					.resource("https://" + baseUri + "/" + PENDING_JOBS_ALL_USERS_PATH);
			
			FormDataMultiPart multiPart = new FormDataMultiPart();
			Form form = new Form();

			// The server receives the last processed job ID, or "0" when the key is null or not
			// positive, so it can return only newer jobs.
			if (mService.getLastJobKey() != null && mService.getLastJobKey() > 0) {
				// Populate the LastJobKey from the current mService
				multiPart.field("LastJobKey", mService.getLastJobKey().toString(), MediaType.MULTIPART_FORM_DATA_TYPE);
			    form.add("LastJobKey", mService.getLastJobKey().toString()); // Using Last Job Key from mService
			} else {
				multiPart.field("LastJobKey", "0", MediaType.MULTIPART_FORM_DATA_TYPE);
			    form.add("LastJobKey", "0"); // Setting the default to 0
			}
		    
		    // These parameters identify the ValviZo connector itself
		    multiPart.field("Host", SystemProperties.getInstance().getGTXHostname(), MediaType.MULTIPART_FORM_DATA_TYPE);
		    multiPart.field("Application", "ValviZo", MediaType.MULTIPART_FORM_DATA_TYPE);
		    multiPart.field("Build", Version.getFullVersion(), MediaType.MULTIPART_FORM_DATA_TYPE);
		   
		    // Any exception from this first post triggers one retry on port 7770 with identical
		    // headers and body; if the retry also throws, the outer catch logs it and the pass
		    // ends.
		    try {
		    	//If we could communicate using TLS try that first
				response =  webResource.header("Content-Type", MediaType.MULTIPART_FORM_DATA)
				.header("VendorId", mService.getClientID()) 
				.header("Credential", mService.getServiceUsername())
				.header("Password", mService.getServicePassword())
				.header("DeviceId", mService.getDeviceID())
				.header("SiteId", mService.getSiteID())
				.header("Server", SystemProperties.getInstance().getGTXHostname())
				.header("Build", Version.getFullVersion())
				.header("Connector", mService.getAccountID())
				.accept(acceptHeader)
				.post(ClientResponse.class, multiPart);
				
			} catch (Exception exClient) {
				
				if (log.isDebugEnabled()) {
				}
				
				// Unable to communicate on the default port so retry over HTTPS on port 7770
				 webResource = client
							.resource("https://" + baseUri + ":7770/" + PENDING_JOBS_ALL_USERS_PATH);
				response =  webResource.header("Content-Type", MediaType.MULTIPART_FORM_DATA)
				.header("VendorId", mService.getClientID()) 
				.header("Credential", mService.getServiceUsername())
				.header("Password", mService.getServicePassword())
				.header("DeviceId", mService.getDeviceID())
				.header("SiteId", mService.getSiteID())
				.header("Server", SystemProperties.getInstance().getGTXHostname())
				.header("Build", Version.getFullVersion())
				.header("Connector", mService.getAccountID())
				.accept(acceptHeader)
				.post(ClientResponse.class, multiPart);
			}

			// Reached only when neither post threw yet no response object came back; nothing is
			// processed in that case.
			if (response==null) {
				// For some reason, the client could not send a request to the server in the first place
				
				if (log.isDebugEnabled()) {
					log.debug("Response from the Server is null");
				}
				
			} else {
				boolean validStatus = false;
				// Only HTTP 200 is parsed; any other status is logged and the response closed,
				// leaving the job key unchanged.
				if (response.getStatus() == Response.Status.OK.getStatusCode()) {
					
					validStatus = true;
					
				} else {
					
					log.debug(response.toString());
					response.close();
				}
				
				if (validStatus==true) {
					
					ZprintJobListResponse zprintJobListResponse = new ZprintJobListResponse();
					Boolean pdfFile = true;
					
					try {
						
						// Reading the entity consumes the body; a malformed body or any later
						// exception in job handling is caught below and ends the loop for this
						// pass.
						String jsonStr = response.getEntity(String.class);
						
						JSONObject jsonResponse = JSONObject.fromObject(jsonStr);
						
						zprintJobListResponse = getJobListResponse(jsonResponse);
						if (zprintJobListResponse!=null) {
							
							// Jobs are processed only when the server marks the request authorized
							// and a PrintJobs array was present in the reply.
							if (zprintJobListResponse.getAuthorized() && zprintJobListResponse.getPrintJobs()!=null) {
								
								for (ZprintJobInfo zprintJobInfo : zprintJobListResponse.getPrintJobs()) {
									
									// Jobs without a user name are not printed, but the else
									// branch still advances and saves the job key so they are not
									// fetched again.
									if (StrUtil.isEmpty(zprintJobInfo.getUserName())==false) {
										
										if (pdfFile == true) {
											
											String downloadLink = "https://" + baseUri + DOWNLOAD_BASE_LINK + zprintJobInfo.getJobID() + "_" + zprintJobInfo.getFileName();
											if (log.isDebugEnabled()) {
												log.debug("PDF Print Job: " + zprintJobInfo.getFileName() + " for User " + zprintJobInfo.getUserName() + " is being processed for Cloud PrintJobID: " + zprintJobInfo.getJobID());
											}
										
											// Download, queueing and printing happen inside
											// ClientHelper; this loop only tracks the job key
											// afterwards.
											ClientHelper.handleCloudPDFFile(downloadLink, mService.getSiteID(), zprintJobInfo.getJobID(), 
													printQueue, printServer, agentToGTXChannel, zprintJobInfo, mService);
											try {
												
												if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()==true) {
												
													log.debug("Service Last Job Key: " + mService.getLastJobKey() + " Current JobKey: " + zprintJobInfo.getJobID());
												}
												
												// Keeps the highest job ID seen, so out-of-order IDs
												// such as 15, 12 leave the key at 15.
												if (zprintJobInfo.getJobID()>mService.getLastJobKey()) {
													
													mService.setLastJobKey(zprintJobInfo.getJobID());
												}
											} catch (Exception exJK) {
												
												// Reached if the comparison throws, for example when
												// getLastJobKey returns null and unboxing fails; the
												// job's ID is then taken as the key and saved at
												// once.
												log.debug("Exception: " + exJK.toString());
												mService.setLastJobKey(zprintJobInfo.getJobID());
												agentToGTXChannel.updateMobileServiceAccount(mService);
												log.debug("Just saved the last jobKey");
											}
										} else {
										
											String downloadLink = "https://" + baseUri + DOWNLOAD_BASE_LINK + zprintJobInfo.getJobID() + "_.SPL";
											
											if (log.isDebugEnabled()) {
												log.debug("Print Job: " + zprintJobInfo.getFileName() + " for User " + zprintJobInfo.getUserName() + " is being processed for Cloud PrintJobID: " + zprintJobInfo.getJobID());
											}
										
											ClientHelper.handleSecureSpoolFile(downloadLink, mService.getSiteID(), zprintJobInfo.getJobID(), 
													printQueue, printServer, agentToGTXChannel, zprintJobInfo, mService);
										
											try {
												
												if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()==true) {
												
													log.debug("Service Last Job Key: " + mService.getLastJobKey() + " Current JobKey: " + zprintJobInfo.getJobID());
												}
												
												if (zprintJobInfo.getJobID()>mService.getLastJobKey()) {
													
													mService.setLastJobKey(zprintJobInfo.getJobID());
												}
											} catch (Exception exJK) {
												
												log.debug("Exception: " + exJK.toString());
												mService.setLastJobKey(zprintJobInfo.getJobID());
												agentToGTXChannel.updateMobileServiceAccount(mService);
												log.debug("Just saved the last jobKey");
											}
										}
									} else {
										
										log.debug("User name is empty");
										// Same maximum rule as printed jobs, but here the account
										// is persisted immediately for each skipped job that
										// raises the key.
										if (zprintJobInfo.getJobID()>mService.getLastJobKey()) {
											
											mService.setLastJobKey(zprintJobInfo.getJobID());
											agentToGTXChannel.updateMobileServiceAccount(mService);
											log.debug("Just saved the last jobKey");
										}
									}
								}
								
								// Persists once per pass: starting at key 10 with jobs 11, 12 and
								// 13, the key ends at 13, 13 > 10, so one update is sent; a failed
								// update is only logged.
								if (mService.getLastJobKey()>lastJobKey) {
									
									if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()==true) {
										
										log.debug("About to update the Last Job Key");
									}
									try {
										
										agentToGTXChannel.updateMobileServiceAccount(mService);
									} catch (Exception exUpdate) {
										
										if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()==true) {
											
											log.debug("Exception while trying to update the Last Job Key: " + exUpdate.toString());
										}
									}
								}
							} else {
								
								if (log.isDebugEnabled() && SystemProperties.getInstance().isExtremeLoggingEnabled()==true) {
									
									log.debug("No Job List");
								}
							}
							
						}
					} catch (Exception exList) {
						if (log.isDebugEnabled()) {
							log.debug("Exception while trying to get the list of jobs: " + exList.getMessage());
						}
					}
						
				}
					
			
			}
		
		} catch (Exception mainException) {

			// Every exception of the pass ends here and is logged only at debug level, so callers
			// never see a failure.
			if (log.isDebugEnabled()) {
				log.debug("netZcore Cloud server: " + mainException.toString());
			}
			
		}
		
		// Reset after the catch, so an Exception in the pass still clears the flag.
		running = false;
	}
	/**
	 * Converts JSONObject to an Object for easy processing
	 * @param jsonResponse the job list as returned by the server
	 * @return the converted job list response
	 */
	private ZprintJobListResponse getJobListResponse(JSONObject jsonResponse) {
		
		// Fields missing from the JSON keep whatever defaults ZprintJobListResponse has; the
		// object is returned even on error.
		ZprintJobListResponse jobListResponse = new ZprintJobListResponse();
		
		try {
			
			if (jsonResponse.get("Authorized")!=null) {
				
				// Authorized must arrive as a JSON boolean and Note as a string, or the cast
				// throws and conversion stops.
				jobListResponse.setAuthorized((Boolean) jsonResponse.get("Authorized"));
			}
			
			if (jsonResponse.get("Note")!=null) {
				
				jobListResponse.setNote((String) jsonResponse.get("Note"));
			}
			
			if (jsonResponse.get("PrintJobs")!=null) {
				JSONArray jPrintJobs = new JSONArray();
				// The empty array created above is immediately replaced by the one from the reply.
				jPrintJobs = (JSONArray) jsonResponse.get("PrintJobs");
				
				List<ZprintJobInfo> jobList = new ArrayList<ZprintJobInfo>();
				
				if (jPrintJobs.size()>0) {
					log.debug("Number of Objects: " + jPrintJobs.size());
					
					for (Object jo : jPrintJobs) {
						
						JSONObject jsonObject = (JSONObject) jo;
						
						ZprintJobInfo zprintJobInfo = new ZprintJobInfo();
						
						if (jsonObject.get("UserName")!=null) {
							
							zprintJobInfo.setUserName((String) jsonObject.get("UserName"));
						}
						if (jsonObject.get("FileName")!=null) {
							
							zprintJobInfo.setFileName((String) jsonObject.get("FileName"));
						}
						if (jsonObject.get("JobID")!=null) {
							
							// JobID and PageCount are cast to Integer while Copies is parsed from
							// a string, so each field must arrive in that JSON type; a mismatch
							// throws, is caught at the end, and leaves PrintJobs unset.
							zprintJobInfo.setJobID((Integer)jsonObject.get("JobID"));
						}
						if (jsonObject.get("PassCode")!=null) {
							
							zprintJobInfo.setPassCode((String) jsonObject.get("PassCode"));
						}
						
						if (jsonObject.get("Copies")!=null) {
							
							zprintJobInfo.setCopies(Integer.parseInt( (String)jsonObject.get("Copies")) );
						}
						
						if (jsonObject.get("Duplex")!=null) {
							
							String duplexStr = (String)jsonObject.get("Duplex");
							// Duplex, Color and PDFOnly are true only for the string "true" in any
							// letter case; any other string, including "yes", gives false.
							if (StrUtil.isEmpty(duplexStr)==false && "true".equalsIgnoreCase(duplexStr)) {
								
								zprintJobInfo.setDuplex(true);
							} else {
								
								zprintJobInfo.setDuplex(false);
							}
						}
						
						if (jsonObject.get("Color")!=null) {
							
							String colorStr = (String)jsonObject.get("Color");
							
							if (StrUtil.isEmpty(colorStr)==false && "true".equalsIgnoreCase(colorStr)) {
								
								zprintJobInfo.setColor(true);
							} else {
								
								zprintJobInfo.setColor(false);
							}
						}
						
						if (jsonObject.get("PageRange")!=null) {
							
							zprintJobInfo.setPageRange((String) jsonObject.get("PageRange"));
						}
						if (jsonObject.get("PageCount")!=null) {
							
							zprintJobInfo.setPageCount((Integer) jsonObject.get("PageCount"));
						}
						if (jsonObject.get("PrinterVendor")!=null) {
							
							zprintJobInfo.setPrinterVendor((String) jsonObject.get("PrinterVendor"));
						}
						
						if (jsonObject.get("PDFOnly")!=null) {
							
							String pdfOnlyStr = (String)jsonObject.get("PDFOnly");
							if (StrUtil.isEmpty(pdfOnlyStr)==false && "true".equalsIgnoreCase(pdfOnlyStr)) {
								
								zprintJobInfo.setPdfOnly(true);
							} else {
								
								zprintJobInfo.setPdfOnly(false);
							}
						}
							
						jobList.add(zprintJobInfo);
					}
				}
				
				// Set even when the array is empty, so the caller receives an empty list rather
				// than null.
				jobListResponse.setPrintJobs(jobList);
			}
		} catch (Exception ex) {
			
			if (log.isDebugEnabled()) {
				log.debug("Exception when trying to get job list to convert: " + ex.getMessage());
			}
		}
		
		// On an exception part-way through, the partly filled object is returned; jobs parsed
		// before the failure are lost because the list is set only after the loop.
		return jobListResponse;
	}
	
	private MobileServiceAccount getMobileService() {
		
		return mService;
	}
	
	private void setMobileService(MobileServiceAccount mService) {
		
		this.mService = mService;
	}
	
	/**
	 * Converts a multipart form-data request body into a JSONObject
	 * @param inputStream the raw request body
	 * @return the parsed object, or null if parsing failed
	 */
	private JSONObject parseFormDataRequestToJSONObject(InputStream inputStream) {
		
		// Header prefix stripped from each part's disposition line; what follows, typically the
		// quoted field name, becomes the JSON key.
		String removeStringOne = "Content-Disposition: form-data; name=";
		
		JSONObject jsonObject = null;
		
		StringBuilder stringBuilder = null;

		try {
			
			stringBuilder = new StringBuilder();
			
			try {
				
				BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
	  
				String line = null;
				// Builds JSON text line by line, for example a part named "A" with value x becomes
				// {"A":"x",}, which is then handed to the JSON parser.
				stringBuilder.append("{");
				
				while((line = in.readLine()) != null) {
					 // Lines starting with dashes are treated as multipart boundaries and dropped.
					 if ( !line.startsWith("-----") ) {
						
						 if (line.startsWith(removeStringOne)) {
							
							 // The remainder after the prefix is copied verbatim as the key, so
							 // any extra attributes on that line would end up in the key text.
							 String subLine = line.substring(removeStringOne.length(), line.length());
							
							stringBuilder.append(subLine);
							stringBuilder.append(":");
						 } else {
					    	
							// So let's ignore if there are no values for the value
							if (line.length() > 0) {
								stringBuilder.append("\"");
								stringBuilder.append(line);
								stringBuilder.append("\",");
							}	  
						}
					}
				}
				// Appended only if reading finished; after a read error the builder lacks the
				// closing brace and the parse below fails and is logged.
				stringBuilder.append("}");
			} catch (Exception e) {
	  
				if (log.isDebugEnabled()) {
					log.error("When processing Request: " + e.toString());
				}
			}	 
	 	
	 		try {
				// A parse failure leaves jsonObject null, which is what the method returns.
				jsonObject = JSONObject.fromObject(stringBuilder.toString());
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.error("When processing Request" + e.toString());
				}
			}
		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.error("Unable to parseFormDataRequestToJSONObject: " + e.toString());
			}
		}
	 	
	 	return jsonObject;
	}
	
	/**
	 * True only while a processAllJobs pass is in progress on this instance.
	 */
	public boolean isRunning() {

		return running;
	}
}
