package app.bridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import common.WorkerThread;

public final class ScoreManager {
	public static final String SERVER = System.getProperty("woodbridges.scoreserver", "https://www.scoreserver.example/scores/woodbridges.php");
	public int stageCount;
	public Array<ScoreTable> stages;
	public int state;
	public WorkerThread pending = null;
	public long lastRequest;

	public long getBestScore(int stageId, boolean local) {
		Preferences scorePref = Gdx.app.getPreferences((local ? "edba.woodbridges.scoreslocal" : "edba.woodbridges.scoresglobal") + "." + stageId);

		//retrieve the best (least) score for stageId between local / global scores
		int score = 1;
		long best = -1;
		while (score <= 6) {
			String dataName = "SCORE_VALUE_" + score;
			final long chkScore = scorePref.getLong(dataName, 0L);
			if (best == -1)
				best = chkScore;
			if (chkScore <= best)
				best = chkScore;
			score++;
		}

		return best;
	}

	public String getScoreName(int scoreId, int stageId, boolean local) {
		//retrieve the specified score name for stageId between local / global scores
		getScoreValue(scoreId, stageId, local); //a local entry that fails its check is reset before its name is read
		Preferences scoreFile = Gdx.app.getPreferences((local ? "edba.woodbridges.scoreslocal" : "edba.woodbridges.scoresglobal") + "." + stageId);
		String dataName = "SCORE_NAME_" + scoreId;
		String prefName = "-----";
		prefName = scoreFile.getString(dataName, prefName);
		if (prefName.length() >= 8)
			prefName = prefName.substring(0, 8); //do not show names longer than 8 characters
		return prefName;
	}

	public long getScoreValue(int scoreId, int stageId, boolean local) {
		//retrieve the specified score value for stageId between local / global scores
		Preferences scoreFile = Gdx.app.getPreferences((local ? "edba.woodbridges.scoreslocal" : "edba.woodbridges.scoresglobal") + "." + stageId);
		String dataName = "SCORE_VALUE_" + scoreId;
		long prefScore = scoreFile.getLong(dataName, 0L);

		//security: entry found in local score files has been modified externally... we reset the entry to default value
		if ((prefScore > 0) && (local)) {
			String chkScore = "SCORE_CHK_" + scoreId;
			String chkScoreValue = scoreFile.getString(chkScore, "");
			if (chkScoreValue.compareTo(GameUtils.md5Hex(stageId + "-:+" + scoreFile.getString("SCORE_NAME_" + scoreId) + "-:+" + prefScore + "-:+" + 1)) != 0) {
				//reset to default values
				scoreFile.putString("SCORE_NAME_" + scoreId, "-----");
				scoreFile.putLong("SCORE_VALUE_" + scoreId, 0L);
				scoreFile.putString("SCORE_CHK_" + scoreId, "");
				scoreFile.putString("SCORE_DATA_" + scoreId, "");
				scoreFile.flush();
				prefScore = 0L;
			}
		}
		return prefScore;
	}

	//download the global scores of all stages and store them in the preferences and in stages
	public static boolean fetchGlobalScores(ScoreManager manager)
	{
		boolean result = false;

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			//never resolve external entities
			dBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			URL url = new URL(SERVER + "?nocache=" + randomNonce());
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);

			//extract the XML file and load it as a document
			GameUtils.extractWoodbridgesXml(conn.getInputStream(), Gdx.files.getLocalStoragePath());
			Document doc = dBuilder.parse(new File(Gdx.files.getLocalStoragePath() + "woodbridges.xml"));
			doc.getDocumentElement().normalize();

			//process all <i> (items)
			NodeList nodes = doc.getElementsByTagName("i");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					Element element = (Element)node;
					final int stageId = Integer.parseInt(getTagText("s", element));
					final int scoreId = Integer.parseInt(getTagText("p", element));
					String scoreName = getTagText("n", element);
					final long scoreValue = Long.parseLong(getTagText("sc", element));
					if ((stageId < 1) || (stageId > manager.stageCount)) //avoid invalid stages
						continue;
					if ((scoreId < 1) || (scoreId > 6))
					{
						Gdx.app.error("WOODBRIDGES", "getGlobalScores - ERROR - invalid position (" + scoreId + ").");
						return result;
					}

					Preferences home = Gdx.app.getPreferences("edba.woodbridges.scoresglobal." + stageId);
					home.putString("SCORE_NAME_" + scoreId, scoreName);
					home.putLong("SCORE_VALUE_" + scoreId, scoreValue);
					home.flush();

					if (scoreName.length() >= 8)
						scoreName = scoreName.substring(0, 8);
					manager.stages.get(stageId - 1).entries.get(scoreId - 1).data = scoreName;
					manager.stages.get(stageId - 1).entries.get(scoreId - 1).stamp = scoreValue;
				}
			}

			//delete extracted file
			new File(Gdx.files.getLocalStoragePath() + "woodbridges.xml").delete();
			result = true;
		}
		catch (MalformedURLException ex)
		{
			Gdx.app.error("WOODBRIDGES", "getGlobalScores - ERROR 1");
			ex.printStackTrace();
		}
		catch (ParserConfigurationException ex)
		{
			Gdx.app.error("WOODBRIDGES", "getGlobalScores - ERROR 2");
			ex.printStackTrace();
		}
		catch (SAXException ex)
		{
			Gdx.app.error("WOODBRIDGES", "getGlobalScores - ERROR 3");
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			Gdx.app.error("WOODBRIDGES", "getGlobalScores - ERROR 4");
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			Gdx.app.error("WOODBRIDGES", "getGlobalScores - ERROR 5");
			ex.printStackTrace();
		}

		return result;
	}

	public static String getTagText(String sTag, Element eElement)
	{
		try
		{
			NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
			return ((Node)nlList.item(0)).getNodeValue();
		}
		catch (Exception ex)
		{
			return ""; //something went wrong... sTag does not exists
		}
	}

	//random value appended to the request to avoid cached responses
	public static String randomNonce()
	{
		Random random = new Random(System.currentTimeMillis());
		return "" + Math.abs(random.nextLong());
	}
}
