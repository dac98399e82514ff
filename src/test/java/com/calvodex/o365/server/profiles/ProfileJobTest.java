/*
 * Checks that the profile-job visibility flag is read from the execution policy file and saved
 * back into it. Each step writes the file and then calls ProductHandler.resetExecutionPolicy and
 * ProfileJob.resetShowJob, so the cached values are read again. The finally block deletes the file
 * and resets both once more, so later tests see no policy.
 */
package com.calvodex.o365.server.profiles;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.o365.server.admin.ProductHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class ProfileJobTest {

	/**
	 * Profile jobs are hidden until the toggle, which saves SHOW_PROFILE_JOB in the execution
	 * policy; a policy that is not JSON hides them.
	 */
	@Test
	void theToggleSavesShowProfileJobAndAPolicyThatIsNotJsonHidesProfileJobs() throws Exception {
		// The policy's parent directories may not exist yet under a fresh server home.
		Path policy = Paths.get(ProductHandler.getExecutionPolFilePath());
		Files.createDirectories(policy.getParent());
		try {
			Files.writeString(policy, "{\"REST_API_CONNECTION_TIMEOUT\": 5}");
			ProductHandler.resetExecutionPolicy();
			ProfileJob.resetShowJob();
			assertFalse(ProfileJob.getShowJob());
			assertTrue(ProfileJob.toggleShowJob());
			JSONObject saved = new JSONObject(Files.readString(policy));
			// Saving SHOW_PROFILE_JOB must keep the REST_API_CONNECTION_TIMEOUT key that was
			// already in the file.
			assertTrue(saved.getBoolean("SHOW_PROFILE_JOB") && saved.getInt("REST_API_CONNECTION_TIMEOUT") == 5);

			Files.writeString(policy, "not JSON");
			ProductHandler.resetExecutionPolicy();
			ProfileJob.resetShowJob();
			assertFalse(ProfileJob.getShowJob());
		} finally {
			Files.deleteIfExists(policy);
			ProductHandler.resetExecutionPolicy();
			ProfileJob.resetShowJob();
		}
	}
}
