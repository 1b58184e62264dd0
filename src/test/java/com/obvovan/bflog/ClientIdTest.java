/*
 * Checks that an id file holding only whitespace counts as missing. The logger then makes a new
 * UUID, exposes it as common.terminal.clientId and writes it back to the file. The test lives in
 * its own class because the id is kept for the whole process, so an earlier test would already
 * have fixed it.
 */
package com.obvovan.bflog;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A blank id file counts as missing; in a class of its own, as the id is kept per process. */
@RunWith(RobolectricTestRunner.class)
public class ClientIdTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aBlankIdFileGetsANewIdWrittenToIt() throws Exception {
		File idFile = tmp.newFile("client.id");
		// Only a space and CRLF, so the file is blank once trimmed.
		FileUtils.writeStringToFile(idFile, " \r\n", StandardCharsets.UTF_8);

		BfLogger logger = BfLogFactory.createLogger(RuntimeEnvironment.getApplication(), idFile.getPath(),
				tmp.newFolder("logs").getPath(), true);

		String clientId = logger.getCurrentValues().get("common.terminal.clientId");
		assertEquals(clientId, UUID.fromString(clientId).toString());
		// The new id replaces the file's content exactly, with no trailing newline.
		assertEquals(clientId, FileUtils.readFileToString(idFile, StandardCharsets.UTF_8));
	}
}
