/*
 * Runs one HTTP GET against the server off the UI thread and parses the reply on the UI thread,
 * choosing the parser by the call name given to the constructor ("tagrequest", "sectionrequest",
 * "tagpost" or "sectionpost"). Parsed tags and sections replace the lists held by the ServerProxy
 * singleton, and the data status is set to green. Server message lines are forwarded to listeners
 * through AndroTag. Whatever happens, listeners get a final answer event and ServerProxy is marked
 * free again.
 */
package ch.nortetia.androtagapi;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

// AsyncRequest perform a request on the AndroTag server and analyse its answer asynchronously
public class ASyncRequest extends AsyncTask<String, Void, BufferedReader> {
	/**
	 * Uses the AndroTag singleton as it already exists, so AndroTag.getInstance(Activity) must
	 * have run before any request is built.
	 */
	private AndroTag androTag = AndroTag.getInstance();
	/**
	 * Chooses the parsing branch in onPostExecute and is also passed to every listener event, so
	 * it must match one of the four names exactly.
	 */
	private String lastCall;

	public ASyncRequest(String s) {
		super();
		lastCall = s;
	}

	/**
	 * Only url[0] is used. Any failure while building the URI, executing or reading leaves br
	 * null, which onPostExecute reports as a failed call.
	 */
	@Override
	protected BufferedReader doInBackground(String... url) {
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet();
		BufferedReader br = null;
		
		try {
			httpGet.setURI(new URI(url[0]));
			HttpResponse response = client.execute(httpGet);
			// the answer is read here, off the UI thread, and the connection closed
			br = new BufferedReader(new StringReader(EntityUtils.toString(response.getEntity(), "UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This runs after the whole body has been copied into a String, so the returned reader
			// no longer depends on the connection.
			client.getConnectionManager().shutdown();
		}
		
		return br;
	}

	/**
	 * Called on the UI thread with doInBackground's result. Parsing exceptions are caught below
	 * and turn ok to false, so listeners always get exactly one serverAnswer.
	 */
	protected void onPostExecute(BufferedReader result) {
		boolean ok = true;
		if (result == null) {
			ok = false;
		} else {
			// Request for tags
			try {
				String line;
				StringBuffer sBuff;
				if (lastCall.equals("tagrequest")) {
					sBuff = new StringBuffer("");
					line = result.readLine();
					// The first line is the header "TAG", then the reference "lat lon" line, then
					// one "lat lon kind heading" line per tag. The list must end with an empty
					// line, because the loop stops only on a zero-length line.
					if (line.equals("TAG")) {
						ArrayList<Tag> tagsTemp = new ArrayList<Tag>();
						line = result.readLine();
						StringTokenizer st = new StringTokenizer(line);
						ServerProxy.getInstance().latTags = Double.parseDouble(st.nextToken());
						ServerProxy.getInstance().lonTags = Double.parseDouble(st.nextToken());
						line = result.readLine();
						while (line.length() != 0) {
	    					st = new StringTokenizer(line);
	        				double lat = Double.parseDouble(st.nextToken());
	        				double lon = Double.parseDouble(st.nextToken());
	        				String strKind = st.nextToken();
	        				int heading = Integer.parseInt(st.nextToken());
	
	        				// Headings of 1000 or more are reduced by 1000, e.g. 1090 becomes 90.
	        				if (heading > 999) {
	        					heading -= 1000;
	        				}
	        				
	        				int kind;
	        				// Maps the kind token: F gives 1, FC gives 2, M gives 3, and any other
	        				// token gives 4.
	        				if (strKind.equals("F")) {
	        					kind = 1;
	        				} else if (strKind.equals("FC")) {
	        					kind = 2;
	        				} else if (strKind.equals("M")) {
	        					kind = 3;
	        				} else {
	        					kind = 4;
	        				}
	        				tagsTemp.add(new Tag(lat, lon, heading, kind, true));
							line = result.readLine();
						}
						ServerProxy.getInstance().tags = tagsTemp;
	        			DataBuffer.getInstance(androTag).setDataStatus(AndroTag.DATA_STATUS_GREEN);
	        			sBuff.append(line);
					} else {
						while ((line = result.readLine()) != null) {
							// TODO (error?)
							String msg = line;
							String err = null;
	        				// Splits a prefixed line such as "ERR bad login" into the code "ERR"
	        				// and the text "bad login". Other lines go out whole, with err null.
	        				if (msg.substring(0, 3).equals("ERR") || msg.substring(0, 3).equals("INF") || msg.substring(0, 3).equals("PUB")) {
	        					err = msg.substring(4);
	        					msg = msg.substring(0, 3);
	        				}
	        				androTag.fireMsgServer(lastCall, msg, err);
	        				sBuff.append(line);
						}
					}
				}
				
				// Request for sections
				if (lastCall.equals("sectionrequest")) {
					sBuff = new StringBuffer("");
					line = result.readLine();  // TODO (error?)
					if (line.equals("SECTION")) {
						// Temporary save of userSection to compare it with new one and just update its fields
						Section userSection = null;
						if (ServerProxy.getInstance().sections != null) {
							for (int i=0; i<ServerProxy.getInstance().sections.size(); i++) {
								if (ServerProxy.getInstance().sections.get(i).userInSection) {
									userSection = ServerProxy.getInstance().sections.get(i);
									break;
								}
							}
						}
						
						ArrayList<Section> sectionsTemp = new ArrayList<Section>();
	        			// Each following line holds seven tokens: the entry lat, lon and heading,
	        			// the exit lat, lon and heading, and the duration.
	        			result.readLine(); // skip the line following the header
	        			line = result.readLine();
						while (line.length() != 0) {
	    					StringTokenizer st = new StringTokenizer(line);
	        				double latEntry = Double.parseDouble(st.nextToken());
	        				double lonEntry = Double.parseDouble(st.nextToken());
	        				int headingEntry = Integer.parseInt(st.nextToken());
	        				double latExit = Double.parseDouble(st.nextToken());
	        				double lonExit = Double.parseDouble(st.nextToken());
	        				int headingExit = Integer.parseInt(st.nextToken());
	        				int duration = Integer.parseInt(st.nextToken());

							Section newSection = new Section(latEntry, lonEntry, headingEntry, latExit, lonExit, headingExit, duration, Section.KIND_FIXED, -1);
	        				// Matching uses exact double equality of the entry and exit
	        				// coordinates, so the same server values are needed to keep the flag.
	        				if (userSection != null && userSection.entryTag.lat == latEntry && userSection.entryTag.lon == lonEntry
	        						&& userSection.exitTag.lat == latExit && userSection.exitTag.lon == lonExit) {
	        					newSection.userInSection = true;
	        				}
	        				sectionsTemp.add(newSection);
							line = result.readLine();
						}
						ServerProxy.getInstance().sections = sectionsTemp;
	        			DataBuffer.getInstance(androTag).setDataStatus(AndroTag.DATA_STATUS_GREEN);
	        			sBuff.append(line);
					} else {
						while ((line = result.readLine()) != null) {
							// TODO (error?)
	        				String msg = line;
	        				String err = null;
	        				if (msg.substring(0, 3).equals("ERR") || msg.substring(0, 3).equals("INF") || msg.substring(0, 3).equals("PUB")) {
	        					err = msg.substring(4);
	        					msg = msg.substring(0, 3);
	        				}
	        				androTag.fireMsgServer(lastCall, msg, err);
	        				sBuff.append(line);
						}
					}
				}
				
				// Post for tags
				if (lastCall.equals("tagpost")) {
					// The first reply line is discarded. Each later line, including OK lines, is
					// sent to listeners, with an ERR, INF or PUB prefix split off as above.
					result.readLine();	// TODO (error?)
					line = result.readLine();
					do {
						// TODO (error?)
						String err = null;
						if (line.length() > 1) {
							if (line.substring(0, 2).equals("OK")) {
								// OK 
							} else {
								// / !\ something wrong!
							}
						}
						
						if (line.length() > 2) {
							if (line.substring(0, 3).equals("ERR") || line.substring(0, 3).equals("INF") || line.substring(0, 3).equals("PUB")) {
								err = line.substring(4);
								line = line.substring(0, 3);
							}
						}
						androTag.fireMsgServer(lastCall, line, err);
						line = result.readLine();
					} while (line != null);
				}
				
				// Post for sections
				if (lastCall.equals("sectionpost")) {
					// Same line handling as the tag post: skip the first line, then forward each
					// remaining line to listeners.
					result.readLine(); // TODO (error?)
					line = result.readLine();
					do {
						// TODO (error?)
						String err = null;
						if (line.length() > 1 && line.substring(0, 2).equals("OK")) {
							int kind = ServerProxy.getInstance().lastSectionSent.kind;
						}
						
						if (line.length() > 2) {
							if (line.substring(0, 3).equals("ERR") || line.substring(0, 3).equals("INF") || line.substring(0, 3).equals("PUB")) {
								err = line.substring(4);
								line = line.substring(0, 3);
							}
						}
						androTag.fireMsgServer(lastCall, line, err);
						line = result.readLine();
					} while (line != null);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				ok = false;
			}
		}
		// Reached on success and failure alike. Resetting networkStatus to free after notifying
		// listeners lets the next server call proceed.
		androTag.fireServerAnswer(ok, lastCall);
		ServerProxy.getInstance().networkStatus = AndroTag.NETWORK_STATUS_FREE;
  }
}
