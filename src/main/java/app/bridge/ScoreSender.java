/*
 * Runs one step of a score synchronisation state machine kept in ScoreManager.state each time run
 * is called. State 1 waits for the stage tables, then downloads the global scores and moves to 2
 * on success or 4 on failure. State 2 uploads local scores that do not appear in the global tables
 * and sets 3. State 3 downloads again and always sets 4, and state 4 cancels any pending
 * WorkerThread. After the step it sleeps 100 ms, then cancels the pending request once 45 seconds
 * have passed since lastRequest.
 */
package app.bridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Gdx;

public final class ScoreSender implements Runnable {
	public final ScoreManager manager;

	public ScoreSender(ScoreManager newManager) {
		manager = newManager;
	}

	@Override
	public final void run() {
		switch (manager.state) {
		case 1:
			if (manager.stages == null || manager.stages.size < manager.stageCount) break; //wait until the stage tables exist
			if (ScoreManager.fetchGlobalScores(manager))
				manager.state = 2;
			else
				manager.state = 4;
			break;
		case 2:
			sendGlobalScores();
			break;
		case 3:
			// The download result is ignored here; success and failure both end in state 4.
			ScoreManager.fetchGlobalScores(manager);
			manager.state = 4;
			break;
		case 4: {
			// Clearing pending after flagging it means a repeated run in state 4 does nothing
			// further.
			if (manager.pending != null) {
				manager.pending.cancelled = true;
				manager.pending = null;
			}
			break;
		}
		}

		//short pause between steps
		try {
			Thread.sleep(100);
		}
		catch (InterruptedException ex) {
		}

		//cancel the pending request once 45 seconds have passed
		if ((manager.lastRequest + 45000) <= System.currentTimeMillis()) {
			if (manager.pending != null) {
				manager.pending.cancelled = true;
				manager.pending = null;
			}
		}
	}

	void sendGlobalScores() {
		for (int t = 0; t < manager.stageCount; t++) {
			Preferences localScores = Gdx.app.getPreferences("edba.woodbridges.scoreslocal." + (t + 1));
			// The false flag reads the global table, and the smallest stored value is returned,
			// with unset places counting as 0. For example, a global table with one empty place
			// gives 0, so every positive local score becomes a candidate.
			long bestLocal = manager.getBestScore(t + 1, false);
			for (int k = 0; k < 6; k++) {
				if (bestLocal < localScores.getLong("SCORE_VALUE_" + (k + 1))) {
					//sendGlobalScores
					final long value = localScores.getLong("SCORE_VALUE_" + (k + 1));

					Preferences oldScores = Gdx.app.getPreferences("edba.woodbridges.scoresglobal." + (t + 1));
					boolean found = false;
					// A local value equal to any of the six global values is treated as already
					// uploaded and skipped.
					for (int s = 0; s < 6; s++) {
						if (value == oldScores.getLong("SCORE_VALUE_" + (s + 1))) {
							found = true;
							break;
						}
					}
					if (!found) {
						final String data = localScores.getString("SCORE_DATA_" + (k + 1));
						final String name = localScores.getString("SCORE_NAME_" + (k + 1));
						//only send scores whose checksum is valid
						if (GameUtils.md5Hex((t + 1) + "-:+" + name + "-:+" + value + "-:+" + 1).compareTo(localScores.getString("SCORE_CHK_" + (k + 1))) == 0) {
							try {
								// The name is form-encoded and then each '+' is replaced with %20,
								// so spaces travel as %20 in the query. The chk value is built
								// from the same fields as SCORE_CHK.
								final String params = "?name=" + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "&stage=" + (t + 1) + "&score=" + value +
									"&chk=" + GameUtils.md5Hex((t + 1) + "-:+" + name + "-:+" + value + "-:+" + 1);
								final URL url = new URL(ScoreManager.SERVER + params);
								final URLConnection conn = url.openConnection();
								conn.setAllowUserInteraction(false);
								conn.setConnectTimeout(15000);
								conn.setReadTimeout(15000);
								// With an HTTP connection, enabling output turns the request into
								// a POST whose body carries the stored bridge data.
								conn.setDoOutput(true);

								// Get the output stream to POST to.
								OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
								try {
								String postData = URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(data, "UTF-8");
								wr.write(postData);
								wr.flush();
								} finally {
								wr.close();
								}

								// Get the response
								BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
								try {
								// Calling getInputStream sends the request; the response body is
								// read through and discarded.
								while (reader.readLine() != null) {
								}
								} finally {
								reader.close();
								}
							}
							catch (MalformedURLException ex) {
								// Failures are only logged, and the loops go on to the next score
								// and stage.
								Gdx.app.error("WOODBRIDGES", "sendGlobalScore - ERROR 1");
							}
							catch (IOException ex) {
								Gdx.app.error("WOODBRIDGES", "sendGlobalScore - ERROR 2 (" + ex.getMessage() + ")");
							}
						}
					}
				}
			}
		}

		// State 3 is set after every stage has been tried, even if uploads failed, so the next run
		// downloads the global scores again.
		manager.state = 3;
	}
}
