package com.obvovan.bflog.adapter.interfaces;

import java.io.File;

/**
 * Uploads the log files of a target dir to the server.
 */
public interface IUploader {
	void upload(File targetDir);
}
