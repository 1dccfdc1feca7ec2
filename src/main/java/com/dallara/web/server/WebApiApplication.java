/*
 * Builds the fixed set of JAX-RS root resources that the runtime receives through getSingletons.
 * The constructor makes one ConfigManager, one SituateLoginService and one WorkflowIoHelperImpl,
 * and passes these same instances to every resource that takes them.
 */
package com.dallara.web.server;

import com.dallara.web.api.rest.service.AnalyticsSvcLocator;
import com.dallara.web.api.rest.service.AuditLogSvcImpl;
import com.dallara.web.api.rest.service.AuthSvc;
import com.dallara.web.api.rest.service.LicenseSvcImpl;
import com.dallara.web.api.rest.service.RootSvcImpl;
import com.dallara.web.api.rest.service.SystemSvcImpl;
import com.dallara.web.api.rest.service.WorkflowGroupSvcImpl;
import com.dallara.web.api.rest.service.WorkflowInstanceSvcImpl;
import com.dallara.web.api.rest.service.WorkflowInteractSvcImpl;
import com.dallara.web.api.rest.service.WorkflowLogSvcImpl;
import com.dallara.web.api.rest.service.WorkflowQueueSvcImpl;
import com.dallara.web.api.rest.service.WorkflowSvcImpl;
import com.dallara.web.auth.SituateLoginService;
import com.dallara.wf.io.WorkflowIoHelperImpl;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

/**
 * The JAX-RS application: every root resource, created once with the services it is handed
 */
public class WebApiApplication extends Application {

    /**
     * Filled once in the constructor and returned as is on each getSingletons call; being a
     * HashSet, it keeps no order among resources.
     */
    private final Set<Object> singletons = new HashSet<>();

    public WebApiApplication() {
        // An unreadable gateway.properties throws from here and so stops the application from
        // being built.
        ConfigManager configManager = new ConfigManager();
        // One instance for all resources, so a Directory stored by login under a session id is
        // found by getDirectory from any of them.
        SituateLoginService loginService = new SituateLoginService(configManager);
        WorkflowIoHelperImpl workflowIoHelper = new WorkflowIoHelperImpl();
        singletons.add(new RootSvcImpl());
        singletons.add(new AuthSvc(loginService));
        singletons.add(new AnalyticsSvcLocator(loginService));
        singletons.add(new AuditLogSvcImpl(loginService));
        singletons.add(new LicenseSvcImpl(loginService));
        singletons.add(new SystemSvcImpl(loginService));
        singletons.add(new WorkflowSvcImpl(loginService, workflowIoHelper));
        singletons.add(new WorkflowInstanceSvcImpl(loginService, configManager));
        singletons.add(new WorkflowGroupSvcImpl(loginService));
        singletons.add(new WorkflowQueueSvcImpl(loginService));
        singletons.add(new WorkflowInteractSvcImpl(loginService));
        singletons.add(new WorkflowLogSvcImpl(loginService, configManager));
    }

    @Override
    public Set<Object> getSingletons() {
        return singletons;
    }
}
