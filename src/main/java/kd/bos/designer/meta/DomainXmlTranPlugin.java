/*
 * Takes the name-to-URL map that the opener passes as "files" and loads it into an entry grid, one
 * row per file. Four operation keys then process either the focused row ("trans", "restore") or
 * every row ("transall", "restoreall"). The "trans" keys hand each cached file to
 * LocaleBuildUtils.buildXmlAndProperties. The "restore" keys parse each file as XML, replace
 * locale variables for zh_CN, write the result under a temp folder and save it back to the temp
 * file cache. Every path collects cache URLs, and beforeDoOperation zips whatever came back into
 * one download. checkRowData gates each row before any work.
 */
package kd.bos.designer.meta;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.utils.LocaleBuildUtils;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class DomainXmlTranPlugin extends AbstractFormPlugin {

    private final static String KEY_ENTRYENTITY = "entryentity";

    private final static String KEY_URL = "url";
    private final static String KEY_FILENAME = "filename";
    private static final Log log = LogFactory.getLog(DomainXmlTranPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The map pairs file name to temp cache URL; a missing map is reported as an error, while
        // an empty map leaves the grid as it is.
        Map<String, String> params = (Map<String, String>) formShowParameter.getCustomParams().get("files");
        if (params == null) {
            getView().showErrorNotification("file error");
            return;
        }
        if (params.isEmpty()) {
            return;
        }
        // Old rows are cleared first so row indexes start at 0 and line up with the counter below;
        // rows follow the map's iteration order, not upload order.
        getModel().deleteEntryData(KEY_ENTRYENTITY);
        getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, params.size());
        int i = 0;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            getModel().setValue(KEY_FILENAME, entry.getKey(), i);
            getModel().setValue(KEY_URL, entry.getValue(), i);
            i++;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate op = ((FormOperate) args.getSource());
        String key = op.getOperateKey();
        TempFileCache tempFileCache =  CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<String> urls = new ArrayList<>(10);
        // A key outside these four leaves the list empty, so nothing is downloaded.
        switch (key) {
            case "trans":
                urls.addAll(doTrans());
                break;
            case "transall":
                urls.addAll(doTransAll());
                break;
            case "restore":
                urls.addAll(doRestore());
                break;
            case "restoreall":
                urls.addAll(doRestoreAll());
                break;
        }
        if (!urls.isEmpty()) {
            // All result URLs go into one zip whose name carries the current millisecond time, so
            // repeated runs get distinct names.
            getView().download(tempFileCache.compress("trans_" + System.currentTimeMillis() + ".zip", urls.toArray(new String[0]), 600));
        }
    }

    private List<String> doRestore() {
        List<String> urls = new ArrayList<>(10);
        TempFileCache tempFileCache =  CacheFactory.getCommonCacheFactory().getTempFileCache();
        EntryGrid entryGrid = getView().getControl(KEY_ENTRYENTITY);
        // Only the row that has focus in the grid is restored.
        int row = entryGrid.getEntryState().getFocusRow();
        if (checkRowData(getModel().getEntryRowEntity(KEY_ENTRYENTITY, row))) {
            try {
                String fileName = (String) getModel().getValue(KEY_FILENAME, row);
                String tmpUrl = (String) getModel().getValue(KEY_URL, row);
                SAXReader reader = LocaleBuildUtils.getSaxReader();
                Document document = reader.read(tempFileCache.getInputStream(tmpUrl));
                // The locale variables in the parsed document are replaced in place for zh_CN, and
                // the result is then written out and cached again under the original file name.
                LocaleBuildUtils.replaceLocaleVars(fileName, document, Lang.zh_CN.toString());
                File tempFile = writeXML(fileName, document);
                try (FileInputStream fileInputStream = new FileInputStream(tempFile)) {
                    urls.add(tempFileCache.saveAsUrl(fileName, fileInputStream, 180));
                }
            } catch (Exception e) {
                // Any parse, write or cache failure ends up here; the list stays empty, so no
                // download follows.
                getView().showErrorNotification(String.format("read %s file failed, please check the file and try again", getModel().getValue(KEY_FILENAME, row)));
            }
        }
        return urls;
    }

    /**
     * 国际化替换完文件写入
     */
    private static File writeXML(String fileName, Document doc) {
        File file = null;
        try {
            // Only the text before the first dot is kept, so "menu.zh.xml" becomes "menu" and is
            // written as "menu.xml"; two files sharing that prefix write to the same path.
            fileName = fileName.split("\\.")[0];
            String filePath = getDictDir() + File.separatorChar + fileName + ".xml";
            file = new File(filePath);
            // Registering deletion at JVM exit keeps the temp folder from growing across restarts;
            // if the file already exists, the output stream below overwrites it.
            file.deleteOnExit();
            file.createNewFile();
            // The writer's UTF-8 charset matches the encoding declared in the output format, so
            // the XML header agrees with the bytes written.
            Writer osWrite = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setEncoding("UTF-8");
            format.setIndent(true);
            format.setNewlines(true);
            XMLWriter writer = new XMLWriter(osWrite, format);
            writer.write(doc);
            writer.flush();
            writer.close();
            osWrite.close();
            System.out.println("modelXML:" + filePath);
        } catch (Exception e) {
            log.error(e);
            // The failure is rethrown unchecked, and the callers' catch blocks turn it into a
            // per-file error message.
            throw new RuntimeException(e);
        } finally {
            if (file != null) {
                file.deleteOnExit();
            }
        }
        return file;
    }

    /**
     * 获取导出文件保存路径
     *
     * @return fileDir
     */
    private static String getDictDir() {
        // Builds the path <java.io.tmpdir>/domaintrans, adding a separator only when the temp dir
        // lacks a trailing one.
        String dir = System.getProperty("java.io.tmpdir");
        if (!dir.endsWith(File.separator)) {
            dir = dir + File.separator;
        }
        dir = dir + "domaintrans";
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return dir;
    }


    private List<String> doRestoreAll() {
        List<String> urls = new ArrayList<>(10);
        TempFileCache tempFileCache =  CacheFactory.getCommonCacheFactory().getTempFileCache();
        int count = getModel().getEntryRowCount(KEY_ENTRYENTITY);
        int i = 0;
        boolean success = true;
        List<String> errorMsg = new ArrayList<>(10);
        // The loop stops at the first row that fails checkRowData, such as a blank name or an
        // expired cache entry, while a parse or write error only records a message and moves on.
        // For example, if rows 0 and 1 are valid and row 2 has expired, the files from rows 0 and
        // 1 are still returned and later rows are skipped.
        while (i < count && success) {
            if (checkRowData(getModel().getEntryRowEntity(KEY_ENTRYENTITY, i))) {
                String tmpUrl = (String) getModel().getValue(KEY_URL, i);
                String fileName = (String) getModel().getValue(KEY_FILENAME, i);
                try {
                    SAXReader reader = LocaleBuildUtils.getSaxReader();
                    Document document = reader.read(tempFileCache.getInputStream(tmpUrl));
                    LocaleBuildUtils.replaceLocaleVars(fileName, document, Lang.zh_CN.toString());
                    File tempFile = writeXML(fileName, document);
                    try (FileInputStream fileInputStream = new FileInputStream(tempFile)) {
                        urls.add(tempFileCache.saveAsUrl(fileName, fileInputStream, 180));
                    }
                } catch (Exception e) {
                    errorMsg.add(String.format("Translation %s file failed, please check the file and try again", getModel().getValue(KEY_FILENAME, i)));
                }
                i++;
            } else {
                success = false;
            }
        }
        if (!errorMsg.isEmpty()) {
            // All per-file failures are shown together in one notification.
            getView().showErrorNotification(String.join("、", errorMsg));
        }
        return urls;
    }

    private List<String> doTrans() {
        List<String> urls = new ArrayList<>(10);
        TempFileCache tempFileCache =  CacheFactory.getCommonCacheFactory().getTempFileCache();
        EntryGrid entryGrid = getView().getControl(KEY_ENTRYENTITY);
        int row = entryGrid.getEntryState().getFocusRow();
        if (checkRowData(getModel().getEntryRowEntity(KEY_ENTRYENTITY, row))) {
            String tmpUrl = (String) getModel().getValue(KEY_URL, row);
            // The helper's returned URLs are taken as-is and passed up for zipping.
            urls.addAll(LocaleBuildUtils.buildXmlAndProperties((String) getModel().getValue(KEY_FILENAME), tempFileCache.getInputStream(tmpUrl)));
        }
        return urls;
    }

    private List<String> doTransAll() {
        List<String> urls = new ArrayList<>(10);
        TempFileCache tempFileCache =  CacheFactory.getCommonCacheFactory().getTempFileCache();
        int count = getModel().getEntryRowCount(KEY_ENTRYENTITY);
        int i = 0;
        boolean success = true;
        List<String> errorMsg = new ArrayList<>(10);
        // This uses the same stop-at-first-invalid-row rule as doRestoreAll; build failures are
        // collected per file instead of ending the loop.
        while (i < count && success) {
            if (checkRowData(getModel().getEntryRowEntity(KEY_ENTRYENTITY, i))) {
                String tmpUrl = (String) getModel().getValue(KEY_URL, i);
                try {
                    urls.addAll(LocaleBuildUtils.buildXmlAndProperties((String) getModel().getValue(KEY_FILENAME, i), tempFileCache.getInputStream(tmpUrl)));
                } catch (Exception e) {
                    errorMsg.add(String.format("Translation %s file failed, please check the file and try again", getModel().getValue(KEY_FILENAME, i)));
                }
                i++;
            } else {
                success = false;
            }
        }
        if (!errorMsg.isEmpty()) {
            getView().showErrorNotification(String.join("、", errorMsg));
        }
        return urls;
    }

    /**
     * The name is checked before the cache entry, so a row with a blank name reports only that
     * problem; either failure shows a notification and returns false.
     */
    private boolean checkRowData(DynamicObject row) {
        String fileName = row.getString(KEY_FILENAME);
        String url = row.getString(KEY_URL);
        TempFileCache cache =  CacheFactory.getCommonCacheFactory().getTempFileCache();
        if (StringUtils.isBlank(fileName)) {
            getView().showErrorNotification("file name is empty");
            return false;
        }
        if (!cache.exists(url)) {
            getView().showErrorNotification("file is timeout, url is " + url);
            return false;
        }
        return true;
    }
}
