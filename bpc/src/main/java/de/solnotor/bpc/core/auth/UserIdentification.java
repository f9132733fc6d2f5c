package de.solnotor.bpc.core.auth;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * Identifies the client of a request: its address (from the IP pinning header when one is
 * configured and present, else the remote address) and its user agent.
 */
public class UserIdentification {

    private final String ipAddress;
    private final String userAgent;

    public UserIdentification(HttpServletRequest httpServletRequest, String ipPinningHttpHeaderName) {
        String forwarded = ipPinningHttpHeaderName == null ? null : httpServletRequest.getHeader(ipPinningHttpHeaderName);
        this.ipAddress = forwarded != null && !forwarded.isBlank() ? forwarded.split(",")[0].trim() : httpServletRequest.getRemoteAddr();
        this.userAgent = httpServletRequest.getHeader("User-Agent");
    }

    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserIdentification && Objects.equals(ipAddress, ((UserIdentification) o).ipAddress)
                && Objects.equals(userAgent, ((UserIdentification) o).userAgent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipAddress, userAgent);
    }

    @Override
    public String toString() {
        return "ip=" + ipAddress + ", userAgent=" + userAgent;
    }
}
