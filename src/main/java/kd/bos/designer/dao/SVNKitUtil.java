/*
 * Wraps SVNKit calls that test a repository connection, build an authenticated client manager, add
 * and commit files, create a remote directory, check out a working copy and update it. Passwords
 * arrive encoded and are decoded with Encrypters.decode in testConnection and getClientManager
 * before use. Callers get an SVNClientManager from getClientManager and pass it to commit,
 * makeDirectory, checkRootFolder, checkedOut and update. Failures take different routes: commit
 * and testSvnConnection add messages to an OperationInfo, makeDirectory and getClientManager
 * return null, and checkRootFolder, checkedOut and update throw RuntimeException.
 */
package kd.bos.designer.dao;

import java.io.File;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.FilenameUtils;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * 功能:此类主要实现SVN版本控制的常见操作,提交，检出，更新。
 */

public class SVNKitUtil {
	/**
	 * Relative path argument for the checkPath probe in testConnection; not final, so any
	 * reassignment changes that probe.
	 */
	private static String STRING_EMPTY = "";
	/**
	 * Revision argument for checkPath; SVNKit treats a negative revision as the latest one.
	 */
	private static int  NEGATIVE_ONE =  -1;
	private static final Log log = LogFactory.getLog(SVNKitUtil.class);
	/**
	 * SVN对URL的管理方式
	 */
	public static void setupLibrary() {
		// Registers the http/https, svn and file protocol factories so SVNRepositoryFactory.create
		// accepts each of those URL schemes.
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	/**
	 * 连接测试
	 * 
	 * @param svnUrl
	 * @param svnUser
	 * @param strPassword
	 */
	public static boolean testConnection(String svnUrl, String svnUser, String strPassword) throws Exception {
		// The stored password is encoded, so it must be decoded before it can be sent to the
		// server.
		strPassword = Encrypters.decode(strPassword);
		DAVRepositoryFactory.setup();

		SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(svnUrl));
		// A single password credential is bound to the repository URL; here both flags are true,
		// unlike in getClientManager.
		ISVNAuthenticationManager authManager = new BasicAuthenticationManager(new SVNAuthentication[]{
				new SVNPasswordAuthentication(svnUser, strPassword, true, SVNURL.parseURIEncoded(svnUrl), true)});
		authManager.acknowledgeTrustManager(null);
		repository.setAuthenticationManager(authManager);

		// Check to ensure that the authentication provided works
		SVNNodeKind nodeKind = repository.checkPath(STRING_EMPTY, NEGATIVE_ONE);
		// NONE means nothing exists at the URL. It is turned into an SVNException, which
		// testSvnConnection then reports to the user as-is.
		if (nodeKind == SVNNodeKind.NONE) {
			SVNErrorMessage err = SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "No project at URL");
			throw new SVNException(err);
		}
		// Runs only after the probe succeeded; swaps in CustomSVNAuthenticationProvider with the
		// same user and decoded password for the final testConnection.
		authManager.setAuthenticationProvider(new CustomSVNAuthenticationProvider(svnUser, strPassword));
		repository.setTunnelProvider(SVNWCUtil.createDefaultOptions(true));
		repository.testConnection();
		// Never returns false; every failure surfaces as an exception.
		return true;
	}

	/**
	 * Turns testConnection's exceptions into a boolean plus messages. An authentication-required
	 * error becomes a localized wrong-user-or-password message, other SVN errors are added
	 * verbatim, and any other exception is only logged, giving false with no message.
	 */
	public static boolean testSvnConnection(String svnUrl, String svnUser, String strPassword, OperationInfo operationInfo) {
		boolean flag = false;
		try {
			testConnection(svnUrl, svnUser, strPassword);
			flag = true;
		} catch (SVNException expection) {
			// Matched by message prefix, so a differently worded authentication error falls
			// through to the generic branch.
			if(expection.getMessage().startsWith("svn: Authentication required for")){
				operationInfo.addErrorMessage(ResManager.loadKDString("用户名或密码错误。", "SVNKitUtil_0", "bos-designer-plugin", new Object[0]));
				return flag;
			}
			operationInfo.addErrorMessage(expection.getMessage());
		} catch(Exception e){
			log.info(e.getMessage());
		}
		return flag;
	}

	/**
	 * 获取clientManager对象
	 * 
	 * @param svnRoot
	 * @param userName
	 * @param password
	 */
	public static SVNClientManager getClientManager(String svnRoot, String userName, String password) {
		setupLibrary();
		ISVNAuthenticationManager authManager = null;
		SVNRepository repository = null;
		// 建立SVN连接
		try {
			// Decoding is inside the try, so a decode failure is logged and yields null.
			password = Encrypters.decode(password);
			SVNURL url = SVNURL.parseURIEncoded(svnRoot);
			repository = SVNRepositoryFactory.create(url);
			// The first false forbids storing the credential; callers get null on any failure and
			// must check for it.
			authManager = new BasicAuthenticationManager(new SVNAuthentication[]{
					new SVNPasswordAuthentication(userName, password, false, url, false)});
			repository.setAuthenticationManager(authManager);
		} catch (SVNException e) {
			return null;
		} catch(Exception e){
			log.info(e.getMessage());
			return null;
		}
		//创建默认配置
		DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
		// 得到clientManager对象
		return SVNClientManager.newInstance(options, authManager);
	}


	/**
	 * 提交版本信息
	 * 
	 * @param clientManager
	 * @param files
	 * @param anno
	 */
	public static void commit(SVNClientManager clientManager, File[] files, String anno, OperationInfo operationInfo) {
		// Adding first makes unversioned files committable. force=true keeps already versioned
		// paths from failing, and the last two flags also add ignored files and missing parents.
		try {
			clientManager.getWCClient().doAdd(files, true, false, false, SVNDepth.INFINITY, false, true, true);
			clientManager.getCommitClient().doCommit(files, true, anno, null, null, true, false, SVNDepth.INFINITY);
			// Paths are recorded only when both the add and the commit succeed.
			operationInfo.addFilePath(files);
		} catch (SVNException e) {
			log.info(e.getMessage());
			operationInfo.addErrorMessage(e.getMessage());
		}
	}

	/**
	 * 创建一个svn目录，失败时返回null
	 * 
	 * @param url
	 *            目录的URL
	 * @param commitMessage
	 *            提交信息
	 */
	public static SVNCommitInfo makeDirectory(SVNClientManager clientManager ,SVNURL url, String commitMessage) {
		try {
			// Creates the single URL remotely in one commit; on an SVNException it logs and falls
			// through to return null.
			return clientManager.getCommitClient().doMkDir(new SVNURL[]{url}, commitMessage);
		} catch (SVNException e) {
			log.info(e.getMessage());
		}
		return null;
	}

	
	/**
	 * 	判断，并配置本地svn管理目录
	 * @param filePath
	 * @param svnRoot
	 * @param clientManager
	 * @param operationInfo
	 */
	public static OperationInfo checkRootFolder(String filePath, String svnRoot,SVNClientManager clientManager, OperationInfo operationInfo) {
		 // Only the last name segment is kept, so "/a/b/proj" becomes "proj", resolved against the
		 // process working directory.
		 File checkOutFile = new File(FilenameUtils.getName(filePath));
		 try {
			Boolean flag = SVNWCUtil.isWorkingCopyRoot(checkOutFile);
			 if(flag){
				 // An existing working copy root needs no checkout.
				 return operationInfo;
			 }
		     // checkedOut throws RuntimeException on failure, which is not caught here and
		     // propagates to the caller.
		     checkedOut(checkOutFile, svnRoot, clientManager, operationInfo);
		     flag = SVNWCUtil.isWorkingCopyRoot(checkOutFile);
		     // Checkout can return normally yet still leave no root, so the check is repeated and
		     // the path is reported.
		     if(!flag){
		    	 operationInfo.addErrorMessage(String.format(ResManager.loadKDString("目录不是svn管理目录，请检查：%s。", "SVNKitUtil_1", "bos-designer-plugin", new Object[0]), checkOutFile));
		     }
		} catch (SVNException e){
			operationInfo.addErrorMessage(e.getMessage());
			throw new RuntimeException(e);
		}
		return operationInfo;
	}
	

	/**
	 * 	检出路径文件
	 * @param checkOutFile
	 * @param svnRoot
	 * @param clientManager
	 * @param operationInfo
	 */
	public static void checkedOut(File checkOutFile,String svnRoot, SVNClientManager clientManager,OperationInfo operationInfo) {
		try {
			SVNUpdateClient updateClient = clientManager.getUpdateClient();
			// False makes checkout and update fetch externals too.
			updateClient.setIgnoreExternals(false);
			SVNURL url = SVNURL.parseURIEncoded(svnRoot);
			// Checks out HEAD at infinite depth; the last false means unversioned files already in
			// the target are not allowed to obstruct.
			updateClient.doCheckout(url, checkOutFile, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
		} catch (SVNException e) {
			operationInfo.addErrorMessage(e.getMessage());
			throw new RuntimeException(e);
		}
	}


	/**
	 * 将标记为最新的版本作为工作拷贝。
	 * 
	 * @param wcPath
	 * @param updateToRevision
	 * @param depth
	 * @param clientManager
	 */
	public static long[] update(File[] wcPath, SVNRevision updateToRevision, SVNDepth depth,SVNClientManager clientManager) {
		SVNUpdateClient updateClient = clientManager.getUpdateClient();
		updateClient.setIgnoreExternals(false);
		try {
			// Returns one resulting revision per entry of wcPath.
			return updateClient.doUpdate(wcPath, updateToRevision, depth, false, false);
		} catch (SVNException e) {
			throw new RuntimeException(e);
		}
	}
}
