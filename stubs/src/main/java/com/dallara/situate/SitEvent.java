/* Stands in for the Situate client library: an event for a domain, answering the entry named by its response id. */
package com.dallara.situate;

public class SitEvent {

    private final String domain;
    private final String responseId;
    private Attributes attributes;

    public SitEvent(String domain, String responseId, String eventType, Object sitMember, String memberName,
            Principal memberPrincipal, String localCluster, String localName) {
        this.domain = domain;
        this.responseId = responseId;
    }

    public String getDomain() {
        return domain;
    }

    public String getResponseId() {
        return responseId;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }
}
