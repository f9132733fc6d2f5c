package de.solnotor.bpc.core.deployment;

import de.solnotor.bpc.util.StringUtil;

import javax.ws.rs.core.HttpHeaders;

/**
 * The deployment initiator, the tool that copies a configuration from one server to another, marks
 * its requests with the header {@value #HEADER}.
 */
public class DeploymentInitiatorImpl {

    public static final String HEADER = "X-BPC-Deployment-Initiator";

    private DeploymentInitiatorImpl() {
    }

    public static boolean isRequestFromDeploymentInitiator(HttpHeaders httpHeaders) {
        return httpHeaders != null && !StringUtil.isNullOrEmpty(httpHeaders.getHeaderString(HEADER));
    }
}
