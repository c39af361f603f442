/*
 * Derives the client address of a servlet request, preferring the X-Forwarded-For header over the
 * container's peer address.
 */
package cyvalio.sensnet.tool;

import javax.servlet.http.HttpServletRequest;

public class HttpUtils {
    private static final String HEADER_X_FORWARDED_FOR = "X-FORWARDED-FOR";
    
    public static String remoteViaAddresses(HttpServletRequest request) {
        String remoteAddr = request.getHeader(HEADER_X_FORWARDED_FOR);
        if (remoteAddr != null) {
            return remoteAddr;
        }
        return request.getRemoteAddr();
    }
    
    public static String remoteAddr(HttpServletRequest request) {
        String remoteAddr = remoteViaAddresses(request);
        int idx = remoteAddr.indexOf(',');
        // The header may list several comma-separated addresses; only the first is kept, so "a, b"
        // yields "a".
        return idx > -1 ? remoteAddr.substring(0, idx) : remoteAddr;
    }
    
}
