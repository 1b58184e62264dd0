/*
 * Writes log rows as one JSON object per CRLF-terminated line into a file named after the app id
 * in the log directory. Once that file holds the configured number of rows, it is moved into a
 * "ready" subfolder with a UTC timestamp suffix. Both rotation and forced flushes first delete
 * files in the ready folder that are older than the retention period, then pass the folder to the
 * uploader. The row count is read lazily from the existing file on the first append and reset
 * whenever the file is moved or cleared.
 */
package com.obvovan.bflog.queue;

import com.obvovan.bflog.adapter.impl.Uploader;
import com.obvovan.bflog.adapter.interfaces.IUploader;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateUtils;

public class JSONLogFileController {

	private static final String UPLOAD_DIR_NAME = "ready";

	private final String _path;
	private final String _fileBase;
	private final long _remainingMilliSeconds;
	private final long _rowsInFile;
	
	private final File currentLogFile;
	private FileWriter appendWriter;
	private final ObjectMapper mapper = new ObjectMapper();
	private final IUploader uploader = Uploader.getInstance() ; 
	/**
	 * Null until the first append counts the lines already in the file, so rows left from an
	 * earlier run count toward rotation.
	 */
	private Integer currentLines;
	private final SimpleDateFormat sdf;

	public JSONLogFileController(String path, String fileBase, long rowsInFile, long remainingMilliSeconds) {
		_path = path;
        _fileBase = fileBase;
		_remainingMilliSeconds = remainingMilliSeconds; 
		_rowsInFile = rowsInFile;
		sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		sdf.setTimeZone(DateUtils.UTC_TIME_ZONE);
		deleteOldFiles();
		// Keeps Jackson from closing the writer after each object, so the line break can still be
		// written to it.
		mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        currentLogFile = getCurrentLogFile();
	}

	public String getLogfilePath() {
		return currentLogFile.getPath();
	}

	void append(Map<String, String> log) throws Exception {
		synchronized (this) {
			if (currentLines == null) {
				currentLines = (currentLogFile.exists() ? FileUtils.readLines(currentLogFile).size() : 0);
			}
			// Rotation happens before the write: with rowsInFile 3, the fourth append moves the
			// three-line file and then starts a new one.
			checkAndRotate();
			open();
			try {
				mapper.writeValue(appendWriter, log);
				appendWriter.write("\r\n");
				currentLines++;
			} finally {
				close();
			}
		}
	}
	
	void flush() throws IOException {
		deleteOldFiles();
        // With no current file (no row since the last move), only the ready folder is uploaded.
        if (currentLogFile.exists()) FileUtils.moveFile(currentLogFile, getRotatedFile());
		currentLines = 0;
        uploader.upload(getUploadDir());
	}
	
	void clear() {
		FileUtils.deleteQuietly(currentLogFile);
		currentLines = 0;
		File[] storedFiles = getUploadDir().listFiles();
		for (File file : storedFiles) {
			FileUtils.deleteQuietly(file);
		}
	}
	
	
	private void checkAndRotate() throws IOException {
		if (currentLines >= _rowsInFile) {
			flush();
		}
	}
	
	private void open() throws IOException {
		if (!currentLogFile.exists()) {
			currentLogFile.getParentFile().mkdirs();
			currentLogFile.createNewFile();
		}
		appendWriter = new FileWriter(currentLogFile, true);
	}
	
	private void close() throws IOException {
		if (appendWriter != null) appendWriter.close();
	}
	
	private File getCurrentLogFile() {
		return new File(_path, _fileBase);
	}
	
	private File getRotatedFile() {
		File uploadDir = getUploadDir();
		//file in uploadDir named after the current file with a timestamp appended.
		return new File(uploadDir.getPath(), String.format("%s.%s", _fileBase, sdf.format(new Date())));
	}
	
	/**
	 * returns the upload folder, creating it when missing
	 * @return - upload folder Object
	 */
	private File getUploadDir() {
		File uploadDir = new File(_path, UPLOAD_DIR_NAME);
		
		if (!uploadDir.exists()) {
			uploadDir.mkdirs();
		}

		return uploadDir;
	}
	
	private void deleteOldFiles() {
		File uploadDir = getUploadDir();
		File[] files = uploadDir.listFiles();
		for (File file : files) {
			if (isDeleteTargetFile(file)) {
				file.delete();
			}
		}
	}

	private boolean isDeleteTargetFile(File file) {
		// Only files strictly older than the retention period qualify: with 3,600,000 ms, a file
		// modified 3,600,001 ms ago is deleted.
		return (System.currentTimeMillis() - file.lastModified()) > _remainingMilliSeconds;
	}

}
