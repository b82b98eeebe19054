package lanledor;

/**
 * Interface for protecting sockets and resolving hosts
 */
public interface SocketProtector {
    /**
     * Protect a socket file descriptor
     * @param socket The socket file descriptor to protect
     * @return true if the socket was successfully protected, false otherwise
     */
    boolean protectSocket(int socket);
    
    /**
     * Resolve a hostname
     * @param hostname The hostname to resolve
     * @return The resolved address string
     */
    String resolveHost(String hostname);
}
