package kd.bos.designer.dao;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;

/**
 * Answers SVNKit's requests for credentials with the user and password of the designer's SVN
 * settings, and accepts the server's certificate.
 */
public class CustomSVNAuthenticationProvider implements ISVNAuthenticationProvider {

    private final String userName;
    private final String password;

    public CustomSVNAuthenticationProvider(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public SVNAuthentication requestClientAuthentication(String kind, SVNURL url, String realm,
            SVNErrorMessage errorMessage, SVNAuthentication previousAuth, boolean authMayBeStored) {
        // The same credentials failing again would only loop, so a second request is refused.
        if (previousAuth != null) {
            return null;
        }
        // Only the user name is asked for this kind, so no password is handed over.
        if (ISVNAuthenticationManager.USERNAME.equals(kind)) {
            return SVNUserNameAuthentication.newInstance(userName, false, url, false);
        }
        // Every other kind gets user and password; the password must not be null here.
        return SVNPasswordAuthentication.newInstance(userName, password.toCharArray(), false, url, false);
    }

    @Override
    public int acceptServerAuthentication(SVNURL url, String realm, Object certificate, boolean resultMayBeStored) {
        // Any server certificate is accepted for this session only, never stored.
        return ACCEPTED_TEMPORARY;
    }
}
