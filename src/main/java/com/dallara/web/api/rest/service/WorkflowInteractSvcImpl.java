/*
 * Serves pending workflow interact tasks over REST by reading them from a directory service bound
 * to the caller's HTTP session. Both GET handlers follow the same path: require a session holding
 * a "security" attribute, fetch that session's Directory from the injected login service, search
 * the "/workflowInteract:" node, and wrap each result's attributes in an AttributesResourceEntry
 * with a self link to the request URL. The single-task handler keeps only the entry whose name
 * carries the requested id and answers 404 when none does. The list handler returns every entry,
 * or 204 when there are none. Failures during the search become 500 responses.
 */
package com.dallara.web.api.rest.service;

import com.dallara.situate.Attribute;
import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryEnumeration;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.model.AttributesResourceEntries;
import com.dallara.web.model.AttributesResourceEntry;
import com.dallara.web.model.Link;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/workflowInteractTasks")
public class WorkflowInteractSvcImpl implements WorkflowInteractSvc {
    private static final Log log = LogFactory.getLog(WorkflowInteractSvcImpl.class);    

    /**
     * Finds the per-session Directory by HTTP session id; it is set once by the constructor and
     * shared by both GET handlers.
     */
    private SituateLoginService sitDirectoryManager = null;

    @Inject
    public WorkflowInteractSvcImpl(SituateLoginService dirManager) {
        // A missing login service is rejected at construction with a 500-status exception, so the
        // handlers need no null check on the field.
        if (dirManager == null) {
            throw new WebApplicationException("Unable get workflowInteract resource, dirManager object is null", Response.Status.INTERNAL_SERVER_ERROR);
        }
            this.sitDirectoryManager = dirManager;
            log.debug("Instantiating WorkflowInteractSvc...");
    }


    @Override
    public Response getPendingInteractTaskForWorkflow(HttpHeaders headers, HttpServletRequest servletRequest, UriInfo uriInfo, String id) {
        // A null or empty id gets 400 before any session or directory work; an id made only of
        // spaces is not rejected here.
        if((null == id) || (id.length() == 0)) throw new BadRequestException();
        
        HttpSession session = servletRequest.getSession();
        // A session without a "security" attribute is treated as not logged in and gets 401.
        if (session == null || session.getAttribute("security") == null) {
            throw new NotAuthorizedException("Not authorized");
        }        
        
        // Each session has its own Directory keyed by its session id; when there is none, no
        // connection exists for this session and the request gets 500.
        Directory directory = sitDirectoryManager.getDirectory(session.getId());
        if (directory == null) {
            log.error("Unable to get workflowInteract resource, cannot connect to directory service");
            throw new InternalServerErrorException("Unable to get workflowInteract resource, cannot connect to directory service");
        }      
        
        try {       
            // The search covers the whole workflowInteract collection; the id filter is applied in
            // the loop below, not in the directory query.
            StringBuilder dir = new StringBuilder("/workflowInteract:");
            DirName dirName = DirName.createFromString(dir.toString());
            DirectoryEnumeration dirEnum = directory.search(dirName, false);
            log.debug("=== Getting pending interact task in domain: " + directory.getLoginPrincipal().getSituateDomain());
            log.debug("directory: " +dir.toString());

            List<MediaType> mediaTypes = headers.getAcceptableMediaTypes();
            MediaType type = null;
            if (mediaTypes != null) {
                type = mediaTypes.get(0);
            }   
            
            // the last entry whose id matches is returned
            AttributesResourceEntry aentry = null;
            while (dirEnum.next()) {
                // The id is read from the entry's name, not from its attributes; entries whose
                // name has no id attribute are skipped.
                Attribute a = dirEnum.getName().getAttribute("id");
                Attributes attrs = dirEnum.getAttributes();
                // The comparison is exact and case sensitive, e.g. the id "Task1" does not match
                // an entry named with "task1".
                if ((a != null) && (a.getString().equals(id))) { 
                    aentry = new AttributesResourceEntry();
                    aentry.setAttrs(attrs);
                    // The self link is the request's own absolute path, so it points at the URL
                    // that was asked for.
                    aentry.setLink(this.buildSelfLink(uriInfo));
                }
            }
            
            // When nothing matched after the full scan, the request becomes a 404 through the
            // catch below.
            if (aentry == null) {
                throw new NotFoundException();
            }
            ResponseBuilder builder = Response.status(Status.OK);
            builder.entity(aentry);
            return builder.build();
        } catch (NotFoundException ex) {
            // This catch must stay ahead of the Exception catch; otherwise the 404 raised above
            // would be turned into a 500.
            log.info("Unable to get list of pending interact tasks, not found.");
            throw new NotFoundException();
        } catch (Exception e) {
            // Any other failure from the search or the enumeration becomes a 500 carrying the
            // exception message.
            log.error("Unable to get pending interact task resource. " + e.getMessage(), e);
            throw new InternalServerErrorException("Unable to get pending interact task resource. " + e.getMessage());            
        }
        
    }
     
    @Override
    public Response getPendingInteractTasks(@Context HttpHeaders headers, HttpServletRequest servletRequest, UriInfo uriInfo) {
        // The list is filled inside the try below; on any failure a 500 is thrown instead, so a
        // partial list is never returned.
        List<AttributesResourceEntry> interactList = new ArrayList<AttributesResourceEntry>();
        
        HttpSession session = servletRequest.getSession();
        if (session == null || session.getAttribute("security") == null) {
            throw new NotAuthorizedException("Not authorized");
        }
        
        Directory directory = sitDirectoryManager.getDirectory(session.getId());
        if (directory == null) {
            log.error("Unable to get workflowInteract resource, cannot connect to directory service");
            throw new InternalServerErrorException("Unable to get workflowInteract resource, cannot connect to directory service");
        }          
        
        List<MediaType> mediaTypes = headers.getAcceptableMediaTypes();
        MediaType type = null;
        if (mediaTypes != null) {
            type = mediaTypes.get(0);
        }     
        
        try {       
            StringBuilder dir = new StringBuilder("/workflowInteract:");
            DirName dirName = DirName.createFromString(dir.toString());
            DirectoryEnumeration dirEnum = directory.search(dirName, false);
            log.debug("=== Getting list of pending interact tasks in domain: " + directory.getLoginPrincipal().getSituateDomain());
            log.debug("directory: " +dir.toString());
           
            while (dirEnum.next()) {
                Attributes attrs = dirEnum.getAttributes();
                                        
                AttributesResourceEntry aentry = new AttributesResourceEntry();
                aentry.setAttrs(attrs);
                // Every entry gets the same self link, the collection URL of this request, since
                // no per-entry path is added.
                aentry.setLink(this.buildSelfLink(uriInfo));
                interactList.add(aentry);
            }
        } catch (Exception e) {
            log.error("Unable to get list of pending interact task resource. " + e.getMessage(), e);
            throw new InternalServerErrorException("Unable to get list of pending workflowInteract resources. " + e.getMessage());
        }

        ResponseBuilder builder = null;
        // An empty result gives 204 with no body. Otherwise the reply is 200 with a wrapper whose
        // link has rel "workflowInteract resource" and the request path, because
        // createResourceLink appends nothing for a null path.
        if (interactList.size() > 0) {
            Link link = createResourceLink(uriInfo, null, "workflowInteract resource");
            AttributesResourceEntries attributesResourceEntries = new AttributesResourceEntries();
            attributesResourceEntries.setAttributesResourceEntries(interactList);
            attributesResourceEntries.setLink(link);
            builder = Response.status(Status.OK);
            builder.entity(attributesResourceEntries);
        } else {
            builder = Response.status(Status.NO_CONTENT);
        }
        return builder.build();
    }    
    
    @Override
    public Response options(UriInfo uriInfo) {
        // This method always throws, so it never returns a Response.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds a link with rel "self" from the request's absolute path; getAbsolutePathBuilder
     * leaves out the query string.
     */
    private Link buildSelfLink(UriInfo uriInfo) {
        Link link = new Link();
        UriBuilder builder = uriInfo.getAbsolutePathBuilder();
        link.setRel("self");
        link.setHref(builder.build());
        return link;
    }

    /**
     * Returns null when uriInfo is null. Otherwise it returns the request's absolute path, with
     * path appended as a segment when it is non-null, under the given rel text.
     */
    private Link createResourceLink(UriInfo uriInfo, String path, String resourceType) {
        UriBuilder uriBuilder = null;
        Link link = new Link();
        if (uriInfo == null) {
            return null;
        }

        uriBuilder = uriInfo.getAbsolutePathBuilder();
        if (path != null) {
            uriBuilder.path(path);
        }
        link.setRel(resourceType);
        link.setHref(uriBuilder.build());
        return link;
    }    
}
