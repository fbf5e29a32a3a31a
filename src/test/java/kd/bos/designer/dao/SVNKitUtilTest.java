/*
 * Runs the SVN helper against a real file-based repository made per test in a JUnit temporary
 * folder. Connection probes are checked on the root and on missing paths, and a working copy is
 * checked out, committed to, grown by a remote mkdir and then updated.
 */
package kd.bos.designer.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class SVNKitUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes the repository in a folder named "repo", so it can be called only once per test; the
     * returned URL is the base of every address below.
     */
    private String newRepository() throws Exception {
        return SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false).toString();
    }

    @Test
    public void testConnectionReportsWrongAddresses() throws Exception {
        String root = newRepository();
        SVNKitUtil.setupLibrary();
        OperationInfo info = new OperationInfo();
        assertTrue(SVNKitUtil.testSvnConnection(root, "dev", "secret", info));
        assertTrue(info.getErrorMessage().isEmpty());

        assertFalse(SVNKitUtil.testSvnConnection(root + "/nodir", "dev", "secret", info));
        assertTrue(info.getErrorMessage().get(0).contains("No project at URL"));
        // A sibling path that does not exist fails too; messages accumulate in the one
        // OperationInfo, giving two.
        assertFalse(SVNKitUtil.testSvnConnection(root + "x", "dev", "secret", info));
        assertEquals(2, info.getErrorMessage().size());
    }

    @Test
    public void workingCopyChecksOutCommitsMakesDirectoryAndUpdates() throws Exception {
        String root = newRepository();
        SVNClientManager cm = SVNKitUtil.getClientManager(root, "dev", "secret");
        String name = "wc" + System.nanoTime();
        // The checkout lands in a directory named by the last segment, relative to the working
        // directory; the nanoTime suffix avoids collisions and the finally block removes it.
        OperationInfo info = SVNKitUtil.checkRootFolder("meta/" + name, root, cm, new OperationInfo());
        assertTrue(info.getErrorMessage().isEmpty());
        File wc = new File(name);
        try {
            File a = new File(wc, "a.txt");
            FileUtils.touch(a);
            SVNKitUtil.commit(cm, new File[] { a }, "first", info);
            assertEquals(a.getPath(), info.getFilePath().get(0));

            // The file commit was revision 1, so the mkdir makes revision 2, which the update of
            // the whole working copy also reports.
            assertEquals(2, SVNKitUtil.makeDirectory(cm, SVNURL.parseURIEncoded(root + "/lib"), "lib").getNewRevision());
            assertEquals(2, SVNKitUtil.update(new File[] { wc }, SVNRevision.HEAD, SVNDepth.INFINITY, cm)[0]);
            assertTrue(new File(wc, "lib").isDirectory());

            // A file that does not exist adds one error and no path, so only a.txt stays recorded.
            SVNKitUtil.commit(cm, new File[] { new File(wc, "none.txt") }, "missing", info);
            assertEquals(1, info.getErrorMessage().size());
            assertEquals(1, info.getFilePath().size());
        } finally {
            FileUtils.deleteDirectory(wc);
        }
    }
}
