/*
 * Opens a Situate Directory with a user's credentials on the domain named in the gateway config,
 * and keeps it in a map keyed by HTTP session id so that getDirectory can find it later. login
 * stores the Directory in that map and puts a SecurityContext in the session; logout removes the
 * map entry, then invalidates the session. changePassword opens its own Directory with the old
 * password and never stores it. A DirectoryException from opening becomes an AuthException with
 * the same message.
 */
package com.dallara.web.auth;

import com.dallara.situate.DirName;
import com.dallara.situate.Directory;
import com.dallara.situate.DirectoryException;
import com.dallara.situate.NoJSONMappingException;
import com.dallara.situate.SituateFactory;
import com.dallara.web.exception.AuthException;
import com.dallara.web.server.ConfigManager;
import com.dallara.web.utils.DirBuilder;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.ws.rs.core.SecurityContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs users in to the Situate domain and keeps the Directory of each HTTP session
 */
public class SituateLoginService {

    private static final Log log = LogFactory.getLog(SituateLoginService.class);

    /**
     * Thread-safe map shared by all callers of this service; an entry is added by login and
     * removed only by logout.
     */
    private final Map<String, Directory> directories = new ConcurrentHashMap<>();

    private final String domain;

    public SituateLoginService(ConfigManager configManager) {
        this.domain = configManager.getGatewayConfig().getDomainName();
    }

    public Directory getDirectory(String sessionId) {
        return directories.get(sessionId);
    }

    /**
     * Open a Directory as the user and bind it, with a security context, to the session
     */
    public SituateUser login(HttpSession session, String user, String password, int timeoutSeconds) throws AuthException {
        final Directory directory = open(user, password);
        session.setMaxInactiveInterval(timeoutSeconds);
        // A second login on the same session replaces the earlier Directory, as put overwrites the
        // key.
        directories.put(session.getId(), directory);
        session.setAttribute("security", new SecurityContext() {
            @Override
            public java.security.Principal getUserPrincipal() {
                return () -> user;
            }

            @Override
            public boolean isUserInRole(String role) {
                // A role is matched as a group qualified by the domain: role admin on domain d
                // needs the group admin@d among the login principal's groups.
                return Arrays.asList(directory.getLoginPrincipal().getSituateGroups()).contains(role + "@" + domain);
            }

            @Override
            public boolean isSecure() {
                return false;
            }

            @Override
            public String getAuthenticationScheme() {
                return SecurityContext.FORM_AUTH;
            }
        });
        log.debug("Session " + session.getId() + " logged in as " + user);
        return new SituateUser(user, directory);
    }

    public void logout(HttpSession session) {
        directories.remove(session.getId());
        session.invalidate();
    }

    /**
     * Set a new password, given twice, for a user who gives the old one
     */
    public void changePassword(String user, String oldPassword, String password1, String password2) throws AuthException {
        // A null first password fails here, as does any mismatch; the old password is only checked
        // after this, when the Directory is opened.
        if (password1 == null || !password1.equals(password2)) {
            throw new AuthException("The new passwords do not match");
        }
        Directory directory = open(user, oldPassword);
        try {
            // Names the user's entry by a name filter, for user bob giving /user:name="bob".
            DirName userName = DirName.createFromString(DirBuilder.create("/user").appendFilter("name", user).build());
            // Runs setPassword on that entry with the new password and waits for it; a failure
            // becomes an AuthException carrying the server's message.
            directory.executeWait(userName, "setPassword", new Object[] { password1 }, 10000);
        } catch (DirectoryException | NoJSONMappingException e) {
            throw new AuthException("Unable to change the password, " + e.getMessage());
        }
    }

    private Directory open(String user, String password) throws AuthException {
        try {
            return SituateFactory.getInstance().createDirectory(domain, user, password);
        } catch (DirectoryException e) {
            throw new AuthException(e.getMessage());
        }
    }
}
