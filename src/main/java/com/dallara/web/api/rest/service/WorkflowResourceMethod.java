package com.dallara.web.api.rest.service;

/**
 * A method of a workflow resource
 */
public interface WorkflowResourceMethod {
}
