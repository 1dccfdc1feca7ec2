/*
 * Serves REST requests on workflow instances by turning each call into an operation on a directory
 * bound to the caller's HTTP session. Most handlers first require that the session is
 * authenticated, then get the session's Directory from the login service, and then address one
 * instance by a name of the form /workflowInstance:id="<id>". From there they read its attributes,
 * search for matching instances, or run a named operation with executeWait and a 10 second
 * timeout. Directory failures become JAX-RS exceptions, for example 404 when the entry is missing
 * and 500 for most other errors. The ack handler works differently: it broadcasts an event into
 * the gateway's domain and does not use the directory.
 */
package com.dallara.web.api.rest.service;

import com.dallara.situate.Any;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.NotFoundException;
import com.dallara.situate.NotImplementedException;
import com.dallara.situate.PermissionDeniedException;
import com.dallara.situate.SitEvent;
import com.dallara.situate.UserPrompt2;
import com.dallara.situate.agent.SitEventHelper;
import com.dallara.web.api.model.AttributeResource;
import com.dallara.web.api.model.WorkflowResponse;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.model.Link;
import com.dallara.web.server.ConfigManager;
import com.dallara.web.server.GatewayConfig;
import com.dallara.web.utils.DirBuilder;
import com.dallara.web.utils.WebApiHelper;
import com.dallara.wf.WorkflowLogRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.GET;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.ServiceUnavailableException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class-level path is the base for every handler, so GET {id} answers on
 * /workflowInstances/{id} and the ack call answers on /workflowInstances/{id}/ack.
 */
@Path("/workflowInstances")
public class WorkflowInstanceSvcImpl implements WorkflowInstanceSvc {
	
    /**
     * Maps an HTTP session id to that session's Directory; getDirectoryFromSession is the only
     * reader.
     */
    private final SituateLoginService sitDirectoryManager;
    /**
     * Read only by ackWorkflowInstance, which takes the gateway domain name from it.
     */
    private final ConfigManager configManager;
    
    /**
     * Event type of the events that ackWorkflowInstance broadcasts.
     */
    private static final String EVENT_WORKFLOW_GATEWAY = "workflow-gateway-event";

    
    private static final Log log = LogFactory.getLog(WorkflowSvcImpl.class);
    
    /**
     * Both dependencies are checked here, so a null one fails with a 500 when the resource is
     * constructed instead of failing later inside a request.
     */
    @Inject
    public WorkflowInstanceSvcImpl(
            SituateLoginService directoryManager,
            ConfigManager configManager) {
    	if (directoryManager == null) {
    		// should never happen but just in case
    	     throw new WebApplicationException("Unable get workflow resource, dirManager object is null", Status.INTERNAL_SERVER_ERROR);		
    	}
        sitDirectoryManager = directoryManager;
        if (configManager == null) {
            // should never happen but just in case
            throw new WebApplicationException("Unable to get workflowInstance resource, configuration is invalid",
                    Status.INTERNAL_SERVER_ERROR);      
       }
        this.configManager = configManager;
    	log.debug("Instantiating WorkflowInstanceSvc...");
    }
    
    /**
     * Returns every attribute of one instance, with each value converted to its JSON form, and a
     * link whose rel is "<name> (<id>)".
     */
    @Override
    @GET
    @Path("{id}")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response getWorkflowInstance(
			@Context HttpServletRequest httpRequest, 
			@Context UriInfo uriInfo,
			@PathParam("id") String id,
			@QueryParam("state") String state) {

    	// An empty id is rejected with 400 before any session or directory work is done.
    	if (id == null || id.length() == 0) {
			throw new BadRequestException("Unable to get workflowInstance, " +
					"missing or invalid workflow id");
    	}
    	
        // getSession() creates a session if none exists; a new session has no "security"
        // attribute, so the next call rejects it with 401.
        HttpSession httpSession = httpRequest.getSession();
        
        // See if user is authenticated
        isAuthenticated(httpSession);
        
        // getDirectoryFromSession returns the Directory bound to the session
        Directory directory = getDirectoryFromSession(httpSession);
         
        try {
        	
        	// Quotes go around the id, so id 42 gives the name /workflowInstance:id="42".
        	StringBuilder dirnameBuilder = new StringBuilder("/workflowInstance:id=\"");
        	dirnameBuilder.append(id);
        	dirnameBuilder.append("\"");
  	
            String dirname = dirnameBuilder.toString();

            // interrogate attributes
            DirName dn = DirName.createFromString(dirname);
            
            Attributes attrs = directory.getAttributes(dn);
            
            // Stays empty when the instance has no "name" attribute, and the rel then becomes "
            // (42)".
            String workflowName = "";
            
            Any nameAttrName = attrs.getAttribute("name");
            
            if (nameAttrName != null)
            	workflowName = nameAttrName .getString();
  
            StringBuilder nameBuilder = new StringBuilder(workflowName);
            // For name "Backup" and id 42 this builds "Backup (42)".
            nameBuilder.append(" (").append(id).append(")");

            
            Map map = new HashMap();

        	String[] attrNames = attrs.getAttributeNames();
        	for (final String attrName: attrNames) {
        		// The raw map takes each attribute's JSON form from toJSON.
        		map.put(attrName, attrs.getAttribute(attrName).toJSON());
        	}
    	   	
            AttributeResource response = new AttributeResource();
            response.setAttrs(map);

            // A null id means no path segment is added, so the href is the request's own path,
            // such as .../workflowInstances/42.
            Link selfLink = buildResourceLink(uriInfo,null,nameBuilder.toString());
            
            // buildResourceLink returns null only when uriInfo is null, and the link is then left
            // null.
            if (selfLink != null) {
            	response.setLink(selfLink);	
            }
            else {
            	response.setLink(null);
            }
            
            return Response.ok(response).build();
        }
	    catch (NotFoundException nfe) {
	    	
	    	// Both branches log at error level; the stack trace is included only when debug
	    	// logging is on.
	    	if (log.isDebugEnabled()) 
	    		log.error("Unable to get workflowInstance, " + nfe.getMessage(),nfe);
			else 
				log.error("Unable to get workflowInstance, " + nfe.getMessage());

			// Written fully qualified because the directory's own NotFoundException is imported
			// under the same simple name.
			throw new javax.ws.rs.NotFoundException("Unable to get workflowInstance, " + nfe.getMessage());
		}
		catch (Exception exc) {
			  
			// Any other exception, including other directory errors, ends as a 500 that carries
			// the message.
			log.error("Unable to get workflow resource. " + exc.getMessage(),exc);
			throw new InternalServerErrorException("Unable to get workflowInstance, " + exc.getMessage());
		}
    }
    
    /**
     * Lists the instances that match the request's query parameters, as one JSON object with a
     * "link" to the collection and a "workflows" array.
     */
    @Override
    @GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getWorkflowInstances(
			@Context HttpServletRequest httpRequest, 
			@Context UriInfo uriInfo,
			@QueryParam("state") String state, 
			@QueryParam("queue") String wfQueue
			) {
    	List<WorkflowResponse> workflowInstList = new ArrayList<WorkflowResponse>();
    	Link selfLink = null;
    	
        HttpSession httpSession = httpRequest.getSession();
        
        // See if user is authenticated
        isAuthenticated(httpSession);
        
        // getDirectoryFromSession returns the Directory bound to the session
        Directory directory = getDirectoryFromSession(httpSession);
        
        try {
            
            // The URI query parameters are turned into the directory search name
            MultivaluedMap<String, String> paramMap = uriInfo.getQueryParameters();
            log.debug("Number of query params found: " + paramMap.size());
            DirBuilder builder = DirBuilder.create("/workflowInstance", paramMap);
            log.info("DirBuilder: " + builder.build());
            
            DirName searchDirName = DirName.createFromString(builder.build());
            // Each match is read from the returned enumeration through next(), getName(),
            // getAttributes() and getAcl().
            DirectoryEnumeration dirEnum = directory.search(searchDirName, false, new String[]{});
           
            
            log.debug("=== Getting list of workflowInstances in domain: " + directory.getLoginPrincipal().getSituateDomain());
            log.debug("directory: " + builder.toString());

            // The body is built as a JSON string here rather than handed to the JAX-RS entity
            // providers.
            JSONUtils.JBuilder jsonResponse = JSONUtils.create();
            jsonResponse.startObject();

            while (dirEnum.next()) {

            	// The id is taken from the entry's name and copied into its attributes, so each
            	// returned entry carries its own id.
            	Any nameAttrValue = dirEnum.getName().getAttribute("id");

            	Attributes attrs = dirEnum.getAttributes();
            	attrs.setAttribute("id", nameAttrValue );

            	//skip builtin queue type unless a queue was requested
            	if(uriInfo.getQueryParameters().getFirst("queue")==null){
            		// Entries are dropped only when no queue parameter was sent and the entry's
            		// queue attribute equals "Builtin"; an entry with no queue attribute is kept.
            		Any queueAttrValue = attrs.getAttribute("queue");
            		if ((queueAttrValue != null) 
            			&& queueAttrValue.getString().equals("Builtin"))
        				continue;        					
            	}

            	Any nameAttr = attrs.getAttribute("name");
            	// Entries with no "name" attribute are labelled "unknown" in their link rel.
            	String workflowName = "unknown";

            	if (nameAttr != null)
            		workflowName = nameAttr.getString();       	  

            	// The entry id is added as a path segment, so a request to /workflowInstances for
            	// id 42 gives the href /workflowInstances/42 with the workflow name as rel.
            	Link resourceLink = buildResourceLink(uriInfo, nameAttrValue.getString(),
            			workflowName);
 
            	// The entry's ACL is passed on with its attributes and link.
            	workflowInstList.add(new WorkflowResponse(attrs, dirEnum.getAcl(), resourceLink));            	
            }
            
            // Points at the collection path that was requested, with rel "self".
            selfLink = buildSelfLink(uriInfo);
           
            jsonResponse.append("link", selfLink);
            jsonResponse.append("workflows",workflowInstList);
            jsonResponse.endObject();

            log.debug("Create response now, workflowInstance entries returned: " + workflowInstList.size());
     
            return Response.ok(jsonResponse.toString()).build();
        }
	   
		catch (DirectoryException de) {
			  
			// Catches are tried in order, so directory errors are matched here before the general
			// handler below.
			if (log.isDebugEnabled()) 
	    		log.error("Unable to get list of workflowInstances, " + de.getMessage(),de);
			else 
				log.error("Unable to get list of workflowInstances, " + de.getMessage());

	        // The 500 wraps the directory error's cause, not the directory error itself.
	        throw new InternalServerErrorException(de.getCause());   		
	    }
		catch (Exception e) {
			// Any other failure during the search or while building the JSON also becomes a 500.
			log.error("Runtime exception: " +e.getMessage(), e);  	
	        throw new InternalServerErrorException(e.getCause());  	         	    	
		}
    }
    
    /**
     * Bound to DELETE, but it runs the instance's "confirm" operation and answers 204 with no body
     * on success.
     */
    @Override
    @DELETE
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response confirmWorkflowInstance(
    		@Context HttpServletRequest httpRequest, 
    		@Context UriInfo uriInfo,
    		@PathParam("id") String id
    		) {
    	
    	// An empty id gives 400 before any session lookup.
    	if (id == null || id.length() == 0) {
			throw new BadRequestException("Unable to confirm workflowInstance, " +
					"missing or invalid instance id");
    	}
    	
        HttpSession httpSession = httpRequest.getSession();
        
        // See if user is authenticated
        isAuthenticated(httpSession);
        
        Directory directory = getDirectoryFromSession(httpSession);
         
        
        try {
            // With id 7 this builds /workflowInstance:id="7".
            StringBuilder dirnameBuilder = new StringBuilder("/workflowInstance:id=\"");
        	dirnameBuilder.append(id).append("\"");
  	
            String dirname = dirnameBuilder.toString();

            // interrogate attributes
            DirName dn = DirName.createFromString(dirname);

            // No params needed for confirm operation; hard coded 10 second timeout
            directory.executeWait(dn, "confirm", null, 10000);
             
            log.debug("Create workflowInstancesSvc response now...");
           
            // A 204 response never carries a body.
            return Response.noContent().build();
        }
        catch(NotFoundException nfe) {
			// A missing instance becomes 404 with the directory's message.
			if (log.isDebugEnabled()) 
				log.error("Unable to confirm workflowInstance, " + nfe.getMessage(),nfe);
			else 
				log.error("Unable to confirm workflowInstance, " + nfe.getMessage());
			
			throw new javax.ws.rs.NotFoundException("Unable to confirm workflowInstance, " + nfe.getMessage());
		}
		catch(NotImplementedException nie) {
			// An instance that does not implement "confirm" is reported as 400 with no message;
			// this catch comes before DirectoryException so the narrower type matches first.
			if (log.isDebugEnabled()) 
				log.error("Bad Request 400: Unable confirm workflowInstance, " +nie.getMessage(),nie);
			else 
				log.error("Bad Request 400: Unable confirm workflowInstance, " +nie.getLocalizedMessage());
			
			throw new BadRequestException();
		}
	   
		catch (DirectoryException de) {
			  
			if (log.isDebugEnabled()) 
	    		log.error("Unable to get list of workflowInstances, " + de.getMessage(),de);
			else 
				log.error("Unable to get list of workflowInstances, " + de.getMessage());

	        // Other directory errors become a 500 that wraps their cause.
	        throw new InternalServerErrorException(de.getCause());   		
	    }
		catch (Exception e) {
			log.error("Unable to confirm workflowInstance, runtime exception: " + e.getMessage(), e);
	        throw new InternalServerErrorException("Unable to confirm workflowInstance, " + e.getMessage()); 		
		}
    }

    /**
     * Bound to PUT on {id}; it runs the instance's "cancel" operation and answers 200 with a link
     * to the instance.
     */
    @Override
    @PUT
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response cancelWorkflowInstance(@Context HttpServletRequest httpRequest, 
    		@Context UriInfo uriInfo,
    		@PathParam("id") String id)
    {
    	
    	if (id == null || id.length() == 0)
			throw new BadRequestException("Unable to cancel workflowInstance, " +
				"missing or invalid instance id");
    	
        // See if user is authenticated
        HttpSession httpSession = httpRequest.getSession();
        // Throws 401 before the directory is touched when the session has no "security" attribute.
        isAuthenticated(httpSession);
        
        Directory directory = getDirectoryFromSession(httpSession);
         
        
        try {
            StringBuilder dirnameBuilder = new StringBuilder("/workflowInstance:id=\"");
        	dirnameBuilder.append(id).append("\"");
  	
            String dirname = dirnameBuilder.toString();

            // interrogate attributes
            DirName dn = DirName.createFromString(dirname);

            // No params needed for cancel operation; hard coded 10 second timeout
            directory.executeWait(dn, "cancel", null, 10000);
           
            // No id is added because the request path already ends with the instance id; the rel
            // is fixed text.
            Link link = buildResourceLink(uriInfo,null, "canceling workflowInstance resource");
            
            Response.ResponseBuilder rb = Response.status(Status.OK);
            rb.entity(link);
            
            return rb.build();
        }
		catch (NotFoundException nfe) {
			
			if (log.isDebugEnabled()) 
				log.error("Unable to cancel workflowInstance, " + nfe.getMessage(),nfe);
			else 
				log.error("Unable to cancel workflowInstance, " + nfe.getMessage());
			
			throw new javax.ws.rs.NotFoundException("Unable to cancel workflowInstance, " + nfe.getMessage());
		}
		catch (PermissionDeniedException pde) {
			
			if (log.isDebugEnabled()) 
				log.error("Unable to cancel workflowInstance, " + pde.getMessage(),pde);
			else 
				log.error("Unable to cancel workflowInstance, " + pde.getMessage());
			
			throw new ForbiddenException("Unable to cancel workflowInstance, " + pde.getMessage());
		}
		catch(NotImplementedException nie) {
			if (log.isDebugEnabled()) 
				log.error("Bad Request 400: Unable cancel workflowInstance, " +nie.getMessage(),nie);
			else 
				log.error("Bad Request 400: Unable cancel workflowInstance, " +nie.getLocalizedMessage());
		
			// Not-implemented is answered with 400 and no message.
			throw new BadRequestException();
		}
		catch (DirectoryException de) {
			
			if (log.isDebugEnabled()) 
				log.error("Unable to cancel workflowInstance, " + de.getMessage(),de);
			else 
				log.error("Unable to cancel workflowInstance, " + de.getMessage());

			// Other directory errors become a 500 that carries the message.
			throw new InternalServerErrorException("Unable to cancel workflowInstance, " + de.getMessage()); 		
		}
		catch (Exception e) {
			log.error("Unable to confirm workflowInstance, runtime exception: " + e.getMessage(), e);
			throw new InternalServerErrorException("Unable to cancel workflowInstance, " + e.getMessage()); 		
		}
    }
    
    /**
     * Acknowledges a pending response by broadcasting an event; the path id is used as the
     * response id and the JSON body as the event's attributes.
     */
    @Override
    @PUT
    @Path("{id}/ack")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response ackWorkflowInstance(@Context HttpServletRequest httpRequest, 
    		@Context UriInfo uriInfo,
    		@PathParam("id") String id,
    		@QueryParam("response") String response,
    		Attributes payload)
    {

    	// Logs before the id is checked, so an empty id is logged too.
    	log.debug("ackWorkflowInstance: "+id);
    	
    	if (id == null || id.length() == 0)
			throw new BadRequestException("Unable to send acknowledgement to workflowInstance, " +
				"missing or invalid response id");
    	
        // verify user is authenticated
        HttpSession httpSession = httpRequest.getSession();
        isAuthenticated(httpSession);
        
        // Called only for its check: it throws 503 when no Directory is bound to the session, even
        // though the directory itself is not used.
        getDirectoryFromSession(httpSession);
        
		// A missing body becomes an empty Attributes so the response value below can still be set.
		if(payload==null)
			payload = new Attributes();

		//make sure response is set
		payload.setAttribute("response", response);
		
		// The event goes into the domain named in the gateway configuration, not the domain of the
		// session's login.
		GatewayConfig gatewayConfig = configManager.getGatewayConfig();
													  			 
		// Only domain, response id and event type are given; every member and cluster argument is
		// null.
		SitEvent myevent = new SitEvent(gatewayConfig.getDomainName(),// domain
				id, //responseID
				EVENT_WORKFLOW_GATEWAY,//eventType
				null,//sitMember
				null,//memberName
				null,//memberPrincipal
				null,//localCluster
				null);//localName
        
		// The payload, including the "response" value set above, travels as the event's
		// attributes.
		myevent.setAttributes(payload);
        
        // SitEventHelper can be used to broadcast events.
        SitEventHelper.broadcastEvent(myevent);

        // Answers 201 with no entity once the broadcast call returns.
        return Response.noContent().status(Status.CREATED).build();  
    }
 
    /**
     * Fetches log records from a start index by running the instance's "getLogEntries" operation
     * and returns them with a self link.
     */
    @Deprecated
	@Override
	public Response getLogEntries(HttpServletRequest httpRequest,
			UriInfo uriInfo,
			@PathParam("id") String id,
			int startIndex) {

		
    	WorkflowLogRecord logRecords[] = null;
    	
    	// startIndex is checked first, so a negative index gives 400 even when the id is also
    	// empty.
    	if (startIndex < 0) {
    		log.info("400 BadRequest: Unable to return log entries, invalid start index.");
    		throw new BadRequestException();
    	}

    	if (id == null || id.length() == 0) {
		
    		log.info("400 BadRequest: Unable to return log entries, invalid workflow instance id.");
    		throw new BadRequestException();
    	}
    	
        HttpSession httpSession = httpRequest.getSession();
        isAuthenticated(httpSession);
        Directory dir = getDirectoryFromSession(httpSession);
        
        try {
           
        	StringBuilder dirnameBuilder = new StringBuilder("/workflowInstance:id=\"");
        	dirnameBuilder.append(id);
        	dirnameBuilder.append("\"");
  	
            String dirname = dirnameBuilder.toString();
            
            // interrogate attributes
            DirName dn = DirName.createFromString(dirname);
            // The result is cast to WorkflowLogRecord[]; a result of any other type throws
            // ClassCastException, which the final catch turns into a 500.
            logRecords = (WorkflowLogRecord[])dir.executeWait(dn, "getLogEntries", new Object[]{startIndex}, 10000);
            //prepare response object
            JSONUtils.JBuilder resultsBuilder = JSONUtils.create();
            resultsBuilder.startObject();//start the object
            // The self link is the request's own absolute path.
            resultsBuilder.append("link", buildSelfLink(uriInfo));        
            resultsBuilder.append("log_entries",logRecords);
            resultsBuilder.endObject();
            
            Response.ResponseBuilder rb = Response.status(Status.OK);
            rb.entity(resultsBuilder.toString());

            return rb.build();
        } catch (NotFoundException e) {
    		if (log.isDebugEnabled()) 
    			log.error("404 NotFound: Unable to get log entries, " + e.getMessage(),e);
    		else 
    			log.error("404 NotFound: Unable to get log entries, " + e.getLocalizedMessage());
    		// Both this 404 and the 500s below carry no message; the detail is only logged.
    		throw new javax.ws.rs.NotFoundException();
    	} catch (DirectoryException exc) {    
    		if (log.isDebugEnabled()) 
    			log.error("501 InternalServerError: Unable to get log entries, " + exc.getMessage(),exc);
    		else 
    			log.error("501 InternalServerError: Unable to get log entries, " + exc.getMessage());
    		throw new InternalServerErrorException();
        }
        catch (Exception e) {
             
    		if (log.isDebugEnabled()) 
    			log.error("501 InternalServerError: Unable to get log entries, " + e.getMessage(),e);
    		else 
    			log.error("501 InternalServerError: Unable to get log entries, " + e.getMessage());
    		throw new InternalServerErrorException();
        }
	}
  
   /**
    * Returns the instance's current user prompt, got from its "getUserPrompt2" operation, together
    * with a self link.
    */
   @Override
	public Response getUserPrompts(HttpServletRequest httpRequest,UriInfo uriInfo,String id) {

		UserPrompt2 userPrompt = null;
        HttpSession httpSession = httpRequest.getSession();
        // Session authentication is checked by WebApiHelper here instead of this class's
        // isAuthenticated.
        WebApiHelper.isSessionAuthenticated(httpSession);
        Directory dir = getDirectoryFromSession(httpSession);
        
        try {
        	
        	StringBuilder dirnameBuilder = new StringBuilder("/workflowInstance:id=\"");
        	dirnameBuilder.append(id);
        	dirnameBuilder.append("\"");
  	
            String dirname = dirnameBuilder.toString();
            
            // interrogate attributes and method to execute by implementer
            DirName dn = DirName.createFromString(dirname);
            // The operation runs with an empty argument array and the 10 second timeout; its
            // result is cast to UserPrompt2.
            userPrompt = (UserPrompt2) dir.executeWait(dn, "getUserPrompt2", new Object[]{}, 10000);
            //prepare response object
            JSONUtils.JBuilder resultsBuilder = JSONUtils.create();
            resultsBuilder.startObject();//start the object
            // The self link comes from WebApiHelper, not from this class's buildSelfLink.
            resultsBuilder.append("link", WebApiHelper.buildSelfLink(uriInfo));  
            resultsBuilder.append("prompt",userPrompt);
            resultsBuilder.endObject();
            
            // set the building response, 
            Response.ResponseBuilder rb = Response.status(Status.OK);
            rb.entity(resultsBuilder.toString());
            
            return rb.build();
        } 
        catch (NotFoundException e) {
    		if (log.isDebugEnabled()) 
    			log.error("404 NotFound: Unable to get user prompt entries, " + e.getMessage(),e);
    		else 
    			log.error("404 NotFound: Unable to get user prompt entries, " + e.getLocalizedMessage());
    		throw new javax.ws.rs.NotFoundException();
        } 
        catch (DirectoryException exc) {    
    		if (log.isDebugEnabled()) 
    			log.error("501 InternalServerError: Unable to get license info, " + exc.getMessage(),exc);
    		else 
    			log.error("501 InternalServerError: Unable to get license info, " + exc.getLocalizedMessage());
    		throw new InternalServerErrorException();
        }
        catch (NoJSONMappingException e) {
    		if (log.isDebugEnabled()) 
    			log.error("501 InternalServerError: Unable to get license info, " + e.getMessage(),e);
    		else 
    			log.error("501 InternalServerError: Unable to get license info, " + e.getLocalizedMessage());
    		throw new InternalServerErrorException();
        }
        catch (Exception e) {
             
    		if (log.isDebugEnabled()) 
    			log.error("501 InternalServerError: Unable to get license info, " + e.getMessage(),e);
    		else 
    			log.error("501 InternalServerError: Unable to get license info, " + e.getLocalizedMessage());
    		throw new InternalServerErrorException();
	   }
	}
    
	/**
	 * Passes the client's prompt to the instance's "setUserPrompt2" operation and answers 200 with
	 * no entity.
	 */
	@Override
	public Response setUserPrompts(HttpServletRequest httpRequest,UriInfo uriInfo,String id, UserPrompt2 userPrompt) {

		UserPrompt2 respUserPrompt = null;
        HttpSession httpSession = httpRequest.getSession();
        WebApiHelper.isSessionAuthenticated(httpSession);
        Directory dir = getDirectoryFromSession(httpSession);
        
        try {
        	
        	StringBuilder dirnameBuilder = new StringBuilder("/workflowInstance:id=\"");
        	dirnameBuilder.append(id);
        	dirnameBuilder.append("\"");
  	
            String dirname = dirnameBuilder.toString();
            
            // interrogate attributes and method to execute by implementer
            DirName dn = DirName.createFromString(dirname);
            // The prompt is sent as the only argument, with the same 10 second timeout as the
            // other operations.
            respUserPrompt = (UserPrompt2) dir.executeWait(dn, "setUserPrompt2", new Object[]{userPrompt}, 10000);
            
            // set the building response, 
            Response.ResponseBuilder rb = Response.status(Status.OK);
            
            return rb.build();
        } 
        catch (NotFoundException e) {
    		// As in getUserPrompts, a missing instance becomes 404 and every other failure becomes
    		// a 500.
    		if (log.isDebugEnabled()) 
    			log.error("404 NotFound: Unable to get user prompt entries, " + e.getMessage(),e);
    		else 
    			log.error("404 NotFound: Unable to get user prompt entries, " + e.getLocalizedMessage());
    		throw new javax.ws.rs.NotFoundException();
        } 
        catch (DirectoryException exc) {    
    		if (log.isDebugEnabled()) 
    			log.error("501 InternalServerError: Unable to get license info, " + exc.getMessage(),exc);
    		else 
    			log.error("501 InternalServerError: Unable to get license info, " + exc.getLocalizedMessage());
    		throw new InternalServerErrorException();
        }
        catch (NoJSONMappingException e) {
    		if (log.isDebugEnabled()) 
    			log.error("501 InternalServerError: Unable to get license info, " + e.getMessage(),e);
    		else 
    			log.error("501 InternalServerError: Unable to get license info, " + e.getLocalizedMessage());
    		throw new InternalServerErrorException();
        }
        catch (Exception e) {
             
    		if (log.isDebugEnabled()) 
    			log.error("501 InternalServerError: Unable to get license info, " + e.getMessage(),e);
    		else 
    			log.error("501 InternalServerError: Unable to get license info, " + e.getLocalizedMessage());
    		throw new InternalServerErrorException();
	   }
	}

    /**
     * Never returns false: it returns true or throws 401 when the session is null or has no
     * "security" attribute.
     */
    private boolean isAuthenticated(HttpSession s) throws NotAuthorizedException {
    	boolean retval = false;
    	
    	if (s != null && s.getAttribute("security") != null) {
    		retval = true;
    	}
    	else {
    	    throw new NotAuthorizedException("Not authorized");
    	}
    	return retval;
    }
    
    /**
     * Looks the Directory up by session id and throws 503 when none is bound; the session must not
     * be null.
     */
    private Directory getDirectoryFromSession(HttpSession s) { 
        Directory retval = sitDirectoryManager.getDirectory(s.getId());
        if (retval == null)
        	throw new ServiceUnavailableException();
        return retval;
    }
    
	/**
	 * Answers 204 with an Allow header listing DELETE, GET, PUT and OPTIONS; a null uriInfo gives
	 * 500.
	 */
	@Override
	@OPTIONS
	@Produces({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	public Response options(@Context UriInfo uriInfo) {
		if (uriInfo == null)
			throw new InternalServerErrorException("Unable to obtain OPTIONS, uriInfo is null");
		
		log.debug("Getting options for service: "+this.getClass().getSimpleName());
		
		Response.ResponseBuilder builder = Response.ok().status(Status.NO_CONTENT);
		String[] methodArray = { HttpMethod.DELETE, HttpMethod.GET, HttpMethod.PUT,
				HttpMethod.OPTIONS	};
		builder.allow(methodArray);
		return builder.build();
	}

	/**
	 * Gives the request's absolute path with rel "self".
	 */
	private Link buildSelfLink(UriInfo uriInfo) {
        // Build the URI that points to the resource itself
        Link retval = new Link();
        UriBuilder selfUri = uriInfo.getAbsolutePathBuilder();
        retval.setRel("self");
        retval.setHref(selfUri.build());
        return retval;
	}
	
	/**
	 * Returns null when uriInfo is null; otherwise the href is the request path, plus the id as an
	 * extra segment when given, and the rel is the given name.
	 */
	private Link buildResourceLink(UriInfo uriInfo, String id, String name) {
        // Build the URI that points to the resource itself
        Link retval = new Link();
        if (uriInfo == null)
        	return null;
        UriBuilder selfUri = uriInfo.getAbsolutePathBuilder();
        if (id != null)
        	 selfUri.path(id);
        retval.setRel(name);
        retval.setHref(selfUri.build());
         
        return retval;
	}

}
