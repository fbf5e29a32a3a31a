package kd.bos.designer.dao;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;

/**
 * Exports a form's metadata to the library folder of its sub-system.
 */
public class MetadataUtil {

	/** The library folder chosen in this session (kept as "libaddress"); blank when none was chosen. */
	public static LibAddress getLibAddress(String subFNumber) {
		// A missing session value becomes a blank folder.
		Object address = SessionManager.getCurrent().get("libaddress");
		return new LibAddress(address == null ? "" : address.toString());
	}

	/** Writes the form's designer metadata as <id>.json into the library folder. */
	public OperationInfo expMetadata(String id, LibAddress libAddress) {
		OperationInfo info = new OperationInfo();
		Map<String, Object> meta = MetadataDao.loadDesignerMetadata(id);
		// An id with no stored metadata is reported with the id itself as the message.
		if (meta == null) {
			info.addErrorMessage(id);
			return info;
		}
		// A blank folder makes File resolve the name against a system-dependent default directory.
		File file = new File(libAddress.getLibAddress(), id + ".json");
		try {
			// Written as UTF-8; an existing file of the same name is overwritten.
			Files.write(file.toPath(), SerializationUtils.toJsonString(meta).getBytes(StandardCharsets.UTF_8));
			info.addFilePath(new File[] { file });
		} catch (IOException e) {
			// Write failures go into the result, not out as exceptions.
			info.addErrorMessage(e.getMessage());
		}
		return info;
	}
}
