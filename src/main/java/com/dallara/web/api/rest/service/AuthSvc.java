/*
 * REST endpoints under /auth for login, login-state check, logout and password change, each
 * passing the real work to the injected SituateLoginService. Login binds the current servlet
 * session to the user with a timeout chosen from a client header. It answers with a User record
 * built from the user's directory principal. isLogin and logout read a SecurityContext stored in
 * the session attribute "security"; nothing in this class stores it.
 */
package com.dallara.web.api.rest.service;

import com.dallara.web.api.model.GenericReply;
import com.dallara.web.api.model.LoginInfo;
import com.dallara.web.api.model.LoginReply;
import com.dallara.web.api.model.User;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.web.auth.SituateUser;
import com.dallara.web.exception.AuthException;

import javax.inject.Inject;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/auth")
public class AuthSvc
{

    private final static Log log = LogFactory.getLog(AuthSvc.class);
    private final SituateLoginService loginService;

    @Inject
    public AuthSvc(SituateLoginService loginService)
    {
        super();
        this.loginService = loginService;
    }

    @POST
    @Path("login")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response login(@Context HttpServletRequest req, LoginInfo login)
    {

        // A missing body ends the call with 400 before the service is touched.
        if (login == null)
        {
            log.error("LoginInfo object is null");
            LoginReply reply = new LoginReply();
            reply.setMessage("No login info");
            reply.setSuccessful(false);
            throw new BadRequestException("LoginInfo object is null");
        }

        log.info("Auth: login called, username = " + login.getUser());

        try
        {

            // Session timeout handed to the login service: 120 by default, or 1200 when the
            // request carries the web-client header.
            int timeout = 120;

            String header = req.getHeader("X-Xona-Web-Client-Header");
            if (header != null)
            {
                log.debug("Auth: Client looks to be Situate web app");
                timeout = 1200;
            }

            // Uses the current servlet session, created if absent. An AuthException from here
            // becomes 401 Not Authorized.
            SituateUser user = loginService.login(req.getSession(), login.getUser(), login.getPassword(), timeout);
            log.info("Auth: successful client login { \"user\":\"" + login.getUser()
                    + "\",\"sessionTimeout\":" + timeout + "}"); 
            // Groups, token, domain and encoded principal in the reply come from the directory's
            // login principal, not from the request.
            User u = new User(user.getName(), user.getDirectory().getLoginPrincipal());
            return Response.ok(new LoginReply(u, true, "authenticated")).build();
        } catch (AuthException e)
        {
            log.warn("Failed to login, " + e.getMessage());
            throw new NotAuthorizedException("Failed to login, " + e.getMessage());
        } catch (Exception e)
        {
            // Any other failure, including a null directory or principal, becomes 500 carrying the
            // exception's message.
            throw new InternalServerErrorException(e.getLocalizedMessage());
        }
    }

    @GET
    @Path("isLogin")
    @Produces(MediaType.APPLICATION_JSON)
    public GenericReply isLogin(@Context HttpServletRequest req)
    {

        HttpSession sess = req.getSession();
        // The attribute must hold a SecurityContext; any other type fails this cast.
        SecurityContext secCon = (SecurityContext) sess.getAttribute("security");

        // Counts as logged in only when both the context and its principal exist.
        if (null != secCon && null != secCon.getUserPrincipal())
        {
            if (log.isDebugEnabled())
            {
                log.debug("AuthSvc: isLogin()," + secCon.getUserPrincipal().getName() + " already logged in ");
            }
            return new GenericReply(true, "Logged in");
        } else
        {
            log.info("AuthSvc: isLogin(), not logged in");
            return GenericReply.failure("Not logged in");
        }
    }

    @POST
    @Path("logout")
    public Response logout(@Context HttpServletRequest req)
    {
        // getSession() creates a session when none exists, so the service always receives one.
        HttpSession sess = req.getSession();

        SecurityContext secCon = (SecurityContext) sess.getAttribute("security");
        if (secCon != null && secCon.getUserPrincipal() != null)
        {
            log.info("Logging out user: " + secCon.getUserPrincipal().getName());
        }

        // Called whether or not a principal was found; the user's name is logged only when one
        // exists.
        loginService.logout(sess);
        log.info("AuthSvc: Logout completed");

        return Response.ok().build();
    }

    @POST
    @Path("change")
    @Produces(MediaType.APPLICATION_JSON)
    public GenericReply change(@Context ServletRequest req, @FormParam("login") String username,
            @FormParam("password") String oldPassword, @FormParam("p1") String pass1, @FormParam("p2") String pass2)
    {

        log.info("Change password for login: " + username);

        try
        {

            // Both new passwords are passed on unchanged; this method does not compare them.
            loginService.changePassword(username, oldPassword, pass1, pass2);

            return GenericReply.successful();
        } catch (AuthException e)
        {
            // A rejected change answers 200 with a failure reply holding the AuthException
            // message, while login throws on the same exception.
            return GenericReply.failure(e.getMessage());
        }
    }

}
