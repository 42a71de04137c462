/*
 * Runs one full-screen UI driven by the screenState field: a cursor menu (1), a high-score table
 * (2), a scrolling wrapped-text page (3), a title card (4), a name editor (5), and an upload
 * question, progress and error dialog (6 to 8). update() reads and clears the Input flags, changes
 * state and sets needsRedraw; paint() draws only when that flag is set and then clears it. The ten
 * high-score pairs live in the static parallel arrays highScoreNames and highScores, kept best
 * first. saveScores and loadScores keep them as one record in the "hs1" store, insertScore adds to
 * them in order, and submitScores merges them with a server reply.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class HighScoreScreen {
	/**
	 * Shared by every instance; the constructor creates it on first use, and state 1 draws it at
	 * the middle of the selected row.
	 */
	private static Animation cursor;
	/**
	 * Rows drawn in states 1 and 2; in state 2 row i shows items[i] beside scores[i], so scores
	 * must be at least as long.
	 */
	String[] items;
	private int[] scores;	
	/**
	 * In state 1 the highlighted menu row; in state 5 the alphabet index of the name's last
	 * character.
	 */
	int selectedIndex;
	/**
	 * Index of the first row drawn; in state 3 it indexes lines.
	 */
	private int scrollPosition;
	private int padding;
	private int lineHeight;
	private int highlightColor;
	/**
	 * Static, so any instance or caller can force the next paint(); paint() returns at once while
	 * it is false.
	 */
	static boolean needsRedraw = true;
	/**
	 * The name editor cycles through these 42 characters and wraps at both ends.
	 */
	private static final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.:;-!?";
	// Key sequence that toggles the alternate title text
	private static int[] cheatKeys = new int[] { Canvas.KEY_NUM1, Canvas.KEY_NUM8,
	                                      Canvas.KEY_NUM6, Canvas.KEY_NUM2, 
	                                      Canvas.KEY_NUM4, Canvas.KEY_NUM9 };
	/**
	 * Count of cheatKeys matched in a row; it returns to 0 after a wrong key or a full match.
	 */
	private static int cheatIndex = 0;
	
	/**
	 * 1 menu, 2 score table, 3 text page, 4 title card, 5 name entry, 6 upload question, 7
	 * uploading, 8 upload error.
	 */
	int screenState = 0;	
	/**
	 * Set by update() and never cleared here; the caller reads it.
	 */
	boolean exitRequested;
	boolean fireReleased;
	/**
	 * When true, state 2 adds the player's name and Engine.score under the table; it is cleared
	 * after an upload that already lists that exact pair.
	 */
	static boolean showYourScore = true;
	
	/**
	 * Edited in state 5; the right key only appends while it is shorter than 9 characters, and
	 * left never removes the last one.
	 */
	static String playerName = "ANONYMUS";
	static String titleText;
	static String titleTextAlt;
	
	/**
	 * Ten slots, paired index by index with highScores and sorted by score, best first; "EMPTY"
	 * with 0 marks an unused slot.
	 */
	static String[] highScoreNames = new String[] { "EMPTY", "EMPTY","EMPTY","EMPTY",
	                                                "EMPTY", "EMPTY", "EMPTY", "EMPTY",
												                          "EMPTY", "EMPTY" };
	static int[] highScores = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Set once per construction from the screen height, e.g. height 208 gives centerY 104 and
	 * titleY 96.
	 */
	private static int centerY;
	private static int titleY;
	/**
	 * This field and the next two are set by wrapText and used only by paintList for state 3.
	 */
	private static int listAreaHeight;
	private static int listTop;
	private static int rowStep;
	/**
	 * Recomputed by paint() in every state but 3, and by wrapText for state 3.
	 */
	private int visibleRows;
	private static int itemCount;
	private static String[] lines;
	/**
	 * Index of the last row paintList drew, so fire in state 3 can page forward from it.
	 */
	private int lastDrawnIndex;
	private static Image arrowUpImage;
	private static Image arrowDownImage;
	private static Image leftBorderImage;
	private int tick;
	
	/**
	 * Three [y, height] pairs filled while state 1 paints: the rows above the selection, the rows
	 * below it, and the selected row; state 5 zeroes them.
	 */
	private static int[][] rects = new int[][] { new int[] { 0, 0 }, new int[] { 0, 0 }, new int[] { 0, 0 } };		
	boolean alternateMode;
	/**
	 * Set by wrapText when the text key ends with "6".
	 */
	boolean aboutMode = false;
	
	HighScoreScreen() {
		// The images are static, so they load only once; a null arrowUpImage, as left by
		// releaseResources, makes the next instance load them again.
		if(arrowUpImage == null) {
			arrowUpImage = Engine.loadImage("/arrowUp");
			arrowDownImage = Engine.loadImage("/arrowDown");
			leftBorderImage = Engine.loadImage("/meElemL");
						
			Engine.loadImage("/meElemR");
		}
		
		highlightColor = 0xFF0808;
		titleY = (GameCanvas.screenHeight >> 1) - 8;
		centerY = GameCanvas.screenHeight >> 1;
		padding = 4;
		selectedIndex = 0;
		scrollPosition = 0;
		tick = 0;
		
		lineHeight = BitmapFont.getFontHeight();
		alternateMode = false;
		
		if(cursor == null) 
			cursor = new Animation(17);
	}

	/**
	 * Draws state 3: a flat fill, the four corners, tiled frame edges, the lines rows from
	 * scrollPosition, and a red scrollbar against the right edge.
	 */
	private void paintList() {
		GameCanvas.screenGraphics.setColor(0xCDC6D5);
		GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.screenGraphics.drawImage(Engine.frameTopLeft, 0, 0, Graphics.LEFT | Graphics.TOP);
		GameCanvas.screenGraphics.drawImage(Engine.frameTopRight, GameCanvas.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);

		GameCanvas.screenGraphics.drawImage(Engine.frameBottomLeft, 0, GameCanvas.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		GameCanvas.screenGraphics.drawImage(Engine.frameBottomRight, GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

		GameCanvas.screenGraphics.drawImage(Engine.frameTopLeftInner, Engine.frameTopLeft.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
		GameCanvas.screenGraphics.drawImage(Engine.frameTopRightInner, GameCanvas.screenWidth - Engine.frameTopRight.getWidth(), 0, Graphics.RIGHT | Graphics.TOP);

		// Whole left tiles that fit between the corners; the extra tile anchored at the bottom
		// covers the rest, e.g. height 208, corners 20 and tile 16 give 10 tiles over 20..180 plus
		// one over 172..188.
		int tiles = (GameCanvas.screenHeight - Engine.frameTopLeft.getHeight() - Engine.frameBottomLeft.getHeight()) / Engine.frameLeft.getHeight();
		int position = Engine.frameTopLeft.getHeight();
		for(int i = 0; i < tiles; i++) {
			GameCanvas.screenGraphics.drawImage(Engine.frameLeft, 0, position, Graphics.LEFT | Graphics.TOP);
			position += Engine.frameLeft.getHeight();
		}
		GameCanvas.screenGraphics.drawImage(Engine.frameLeft, 0, GameCanvas.screenHeight - Engine.frameBottomLeft.getHeight(), Graphics.LEFT | Graphics.BOTTOM);

		tiles = (GameCanvas.screenHeight - Engine.frameTopRight.getHeight() - Engine.frameBottomRight.getHeight()) / Engine.frameRight.getHeight();
		position = Engine.frameTopRight.getHeight();
		for(int i = 0; i < tiles; i++) {
			GameCanvas.screenGraphics.drawImage(Engine.frameRight, GameCanvas.screenWidth, position, Graphics.RIGHT | Graphics.TOP);
			position += Engine.frameRight.getHeight();
		}
		GameCanvas.screenGraphics.drawImage(Engine.frameRight, GameCanvas.screenWidth, GameCanvas.screenHeight - Engine.frameBottomRight.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);

		// The top edge runs between both corner pieces and both inner pieces, so all four widths
		// are taken from the span.
		tiles = (GameCanvas.screenWidth - Engine.frameTopLeft.getWidth() - Engine.frameTopRight.getWidth() - Engine.frameTopRightInner.getWidth() - Engine.frameTopLeftInner.getWidth()) / Engine.frameTop.getWidth();
		position = Engine.frameTopLeft.getWidth() + Engine.frameTopLeftInner.getWidth();
		for(int i = 0; i < tiles; i++) {
			GameCanvas.screenGraphics.drawImage(Engine.frameTop, position, 0, Graphics.LEFT | Graphics.TOP);
			position += Engine.frameTop.getWidth();
		}
		GameCanvas.screenGraphics.drawImage(Engine.frameTop, GameCanvas.screenWidth - Engine.frameTopRight.getWidth() - Engine.frameTopRightInner.getWidth(), 0, Graphics.RIGHT | Graphics.TOP);

		tiles = (GameCanvas.screenWidth - Engine.frameBottomLeft.getWidth() - Engine.frameBottomRight.getWidth()) / Engine.frameBottom.getWidth();
		position = Engine.frameBottomLeft.getWidth();
		for(int i = 0; i < tiles; i++) {
			GameCanvas.screenGraphics.drawImage(Engine.frameBottom, position, GameCanvas.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
			position += Engine.frameBottom.getWidth();
		}
		GameCanvas.screenGraphics.drawImage(Engine.frameBottom, GameCanvas.screenWidth - Engine.frameBottomRight.getWidth(), GameCanvas.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);

		int y = listTop;
		int index = scrollPosition;

		// A row is drawn only while it is within visibleRows of the top, exists in lines and
		// starts above listAreaHeight.
		while((index - scrollPosition < visibleRows) && (index < itemCount) && y < listAreaHeight) {
			lastDrawnIndex = index;
			if(lines[index] != null) {
				GameCanvas.screenGraphics.setColor(0);
				// The text is indented 20 pixels on screens at least 140 wide and 14 otherwise.
				BitmapFont.drawString(GameCanvas.screenGraphics, lines[index], GameCanvas.screenWidth >= 140 ? 20 : 14, y, Graphics.LEFT | Graphics.TOP);
			}
			y += rowStep;
			index++;
		}

		// The thumb length is the track times visibleRows over the larger of itemCount and
		// visibleRows, so it fills the whole track when everything fits; e.g. track 168, 8 visible
		// of 24 lines gives 56, and scrollPosition 8 puts it 56 down.
		int sbHeight = (GameCanvas.screenHeight - Engine.frameTopRight.getHeight() - Engine.frameBottomRight.getHeight()) * visibleRows / (itemCount < visibleRows ? visibleRows : itemCount);
		int sbY = (GameCanvas.screenHeight - Engine.frameTopRight.getHeight() - Engine.frameBottomRight.getHeight()) * scrollPosition / itemCount;
		GameCanvas.screenGraphics.setColor(0xFF0000);
		GameCanvas.screenGraphics.fillRect(GameCanvas.screenWidth - 4, Engine.frameTopRight.getHeight() + sbY, 3, sbHeight);
		
		
	}
	/**
	 * Opens the name editor; the name is kept, but with index 0 the first up press replaces its
	 * last character with alphabet[1].
	 */
	final void resetState() {
		selectedIndex = 0;
		fireReleased = false;
		screenState = 5;
		HighScoreScreen.needsRedraw = true;
	}
	/**
	 * Record 1 holds one count byte followed by that many UTF name and int score pairs, the layout
	 * saveScores writes. An empty store leaves the arrays as they are; any exception is swallowed
	 * and keeps whatever entries were read before it.
	 */
	static void loadScores(int screenId) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("hs1", true);
						
			if(recordStore.getNumRecords() != 0) {
			
				DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));

				int size = dataInputStream.read();
				for(int index = 0; index < size; index++) {
					highScoreNames[index] = dataInputStream.readUTF();
					highScores[index] = dataInputStream.readInt();
				}
						
				dataInputStream.close();
			}	 
						
			recordStore.closeRecordStore();
			recordStore = null;
			System.gc();
		} catch (Exception exception) {
		}
	}
	
	/**
	 * Word-wraps a localized text into lines for state 3 and resets the page to its top. A key
	 * starting "txt_about" always uses the txt_about text, split at '#', with the MIDlet-Version
	 * property (or "1.0") put between the first two pieces.
	 */
	final void wrapText(String itemText) {
		String text;
		if(itemText.startsWith("txt_about")) {
			
			String [] aboutText = Input.split(Input.getText("txt_about")+"\n", '#');
			String version = GameMidlet.instance.getAppProperty("MIDlet-Version");
			if(version == null) 
				version = "1.0";
								
			text = aboutText[0] + version + aboutText[1];
			aboutMode = itemText.endsWith("6");
		} else {
			text = Input.getText(itemText)+"\n";
		}
		
		// Each '\n' piece is a paragraph; the trailing "\n" added above gives the text a final,
		// empty paragraph.
		String[] textArray = Input.split(text, '\n');
		Vector linesVector = new Vector();

		// Wrapping width is 32 pixels less than the screen width.
		int width = GameCanvas.screenWidth - 32;

		// Greedy wrap: add a word, then look ahead; if a space and the next word would reach the
		// width, the line closes.
		for(int i = 0; i < textArray.length; i++) {
			String currentLine = "";
			String[] lineTextArray = Input.split(textArray[i], ' ');
			for(int j = 0; j < lineTextArray.length; j++) {
				int strW = BitmapFont.getStringWidth(lineTextArray[j]);
				if(strW < width) {
					currentLine += lineTextArray[j];
				} else {
					// A word too wide for a line is cut: the prefix keeps shrinking until it fits
					// and becomes its own line, and the tail starts the next, e.g. a 20-character
					// word first tests a 17-character prefix, leaving a 3-character tail.
					int charNum = 2;
					while(BitmapFont.getStringWidth(lineTextArray[j].substring(0, lineTextArray[j].length() - charNum - 1)) >= width) {
						charNum++;
					}
					linesVector.addElement(lineTextArray[j].substring(0, lineTextArray[j].length() - 1 - charNum));
					currentLine = lineTextArray[j].substring(lineTextArray[j].length() - 1 - charNum, lineTextArray[j].length());
				}

				if(j + 1 < lineTextArray.length) {
					strW = BitmapFont.getStringWidth(currentLine + " " + lineTextArray[j + 1]);
					if(strW >= width) {
						linesVector.addElement(currentLine);
						currentLine = "";
					} else {
						currentLine += " ";
					}
				}
			}
			// Every paragraph ends by emitting its last line, so empty paragraphs become blank
			// rows.
			linesVector.addElement(currentLine);
		}

		lines = new String[linesVector.size()];
		linesVector.copyInto(lines);
		// E.g. height 208 and font height 10 give listAreaHeight 188, rowStep 13, and (188 - 20) /
		// 13 = 12 visible rows.
		listAreaHeight = GameCanvas.screenHeight - (BitmapFont.getFontHeight() << 1);
		
		listTop = 20;
		rowStep = BitmapFont.getFontHeight() + 3;
		visibleRows = (listAreaHeight - listTop) / rowStep;
		scrollPosition = 0;
		itemCount = linesVector.size();
	}	
	/**
	 * Writes the table in the layout loadScores reads; write() stores only the low 8 bits of the
	 * length as the count byte. Record 1 is overwritten when the store has records, else added as
	 * the first one.
	 */
	static void saveScores(int param1) {
		RecordStore highScoresStore = null;
		try {
			highScoresStore = RecordStore.openRecordStore("hs1", true);
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteOutput);
			
			dataOutput.write(highScoreNames.length);
			for (int i = 0; i < highScores.length; i++) {
				dataOutput.writeUTF(highScoreNames[i]);
				dataOutput.writeInt(highScores[i]);
			}
			
			byte[] byteArray = byteOutput.toByteArray();
			if (highScoresStore.getNumRecords() != 0) {
				highScoresStore.setRecord(1, byteArray, 0, byteArray.length);
			} else {
				highScoresStore.addRecord(byteArray, 0, byteArray.length);
			}
			highScoresStore.closeRecordStore();
			
			dataOutput.close();
			dataOutput = null;
			byteOutput = null;
			highScoresStore = null;
		} catch (Exception exception) {
			// A failed write still closes the store.
			try { highScoresStore.closeRecordStore(); } catch(Exception ex) { }
		}
	}
		
	/**
	 * Sends the table as query pairs n0/s0, n1/s1 and so on, and on HTTP 200 rebuilds it from the
	 * reply. The address comes from Input.getText with the address string as key. It returns true
	 * only when a 200 reply has been read. Either way the table is saved at the end.
	 */
	private static boolean submitScores() {
		boolean ret = false;
		String url = Input.getText("http://herocraft.com/servlet/submit_scores?id=79&table=scores&cnt=10");
		
		InputStream         is 		= null;
		HttpConnection      connection = null;
		DataInputStream     dis         = null;
		
		int j = 0;
		String[] temp = new String[highScoreNames.length];
		boolean existing = false;
		
		// The loop stops at the first zero score, and a name already sent is skipped, so each name
		// goes once with its best score, since the table is sorted.
		for(int i = 0; i < highScoreNames.length; i++) {
			if(highScores[i] > 0) {
				
				for(int k = 0; k < j; k++) {
					if(temp[k] != null && highScoreNames[i].equals(temp[k])) {
						existing = true;
						break;
					}
				}
				
				if(existing) {
					existing = false;
					continue;
				}
				
				temp[j] = highScoreNames[i];				
				
				url = url + "&n" + j + "=" + highScoreNames[i] + "&s"+j+"="+highScores[i];
				j++;
			} else {
				break;
			}
			
		}
		
		// Spaces in names travel as underscores; names in the reply turn underscores back to
		// spaces.
		url = url.replace(' ', '_');
				
		// The table as it was, put back when the reply breaks off.
		String[] keptNames = new String[highScoreNames.length];
		int[] keptScores = new int[highScores.length];
		System.arraycopy(highScoreNames, 0, keptNames, 0, keptNames.length);
		System.arraycopy(highScores, 0, keptScores, 0, keptScores.length);
		
		try {
			// The current display is cleared while the connection opens and the canvas is shown
			// again once Connector.open returns.
			Display.getDisplay(GameMidlet.instance).setCurrent(null);
			connection = (HttpConnection)Connector.open(url, Connector.READ|Connector.WRITE, true);
			Display.getDisplay(GameMidlet.instance).setCurrent(GameMidlet.canvas);
			
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Accept-Language", "en");
			connection.setRequestProperty("Accept-Charset", "utf-8; q=0.8");
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("Connection", "close");

			is = connection.openInputStream();
			
			// Any other status leaves the table untouched and the result false.
			if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
			
				dis = new DataInputStream( is );
			
				// On HTTP 200 the local table is wiped before the reply is read. Fewer reply lines
				// leave the remaining slots EMPTY with 0, and extra lines past the table length
				// are ignored. A reply that breaks off puts the old table back and fails.
				for(int i = 0; i < highScoreNames.length; i++) {
					highScoreNames[i] = Input.getText("EMPTY");
					highScores[i] = 0;
				}
			
				final String separator = "-*-";
				
				int length = highScoreNames.length;
				String line;
				// At most ten reply lines are read, each as name, "-*-", then score; e.g.
				// "BOB_1-*-500" inserts "BOB 1" with 500. Lines without the separator still use up
				// one of the ten reads, and a score that fails to parse is printed and skipped.
				for (int i = 0; i < length; i++) {				
					line = Input.readLine(dis, false);
					if(line == null) break;
					
					int index = line.indexOf(separator);
					if (index > -1) {
						try {
							int score = Integer.parseInt(line.substring(index + separator.length(), line.length()), 10);
							String name = line.substring(0, index).replace('_', ' ');
							
							insertScore(name, score);
						} catch(Exception innerException) {
							innerException.printStackTrace();
						}
					}
				}
				ret = true;
			}
		} catch(Exception exception) {
			System.arraycopy(keptNames, 0, highScoreNames, 0, keptNames.length);
			System.arraycopy(keptScores, 0, highScores, 0, keptScores.length);
		} finally {
			// Each close is tried on its own, so a stream that was never opened does not stop the
			// others from closing.
			try { dis.close(); } catch(Exception ex) { }
			try { is.close(); } catch(Exception ex) { }
			try { connection.close(); } catch(Exception ex) { }
			
			dis = null;
			connection = null;
			url = null;
		}
		
		GameMidlet.sleep(1L);
		
		saveScores(1);
		return ret;
	}	
	
	/**
	 * Puts the pair at the first slot whose score is strictly lower, shifts that slot and those
	 * after it down one, dropping the last entry, then saves. Ties go below equal scores, e.g.
	 * inserting 500 into 900, 500, 500, 0 lands in slot 3. It returns false and saves nothing when
	 * no slot is lower.
	 */
	static boolean insertScore(String name, int score) {
		for (int i = 0; i < highScoreNames.length; i++) {
			if (highScores[i] < score) {
				System.arraycopy(highScoreNames, i, highScoreNames, i + 1, highScoreNames.length -i-1);
				System.arraycopy(highScores, i, highScores, i + 1, highScores.length -i-1);	
								
				highScoreNames[i] = name;
				highScores[i] = score;
				
				saveScores(1);				
				return true;
			}
		}
		
		return false;
	}
	/**
	 * Drops the row arrays and the static images; the next construction reloads the images because
	 * arrowUpImage is null.
	 */
	final void releaseResources() {
		items = null;		
		lines = null;
		arrowUpImage = null;
		arrowDownImage = null;
		leftBorderImage = null;
	}
	/**
	 * Exceptions inside are swallowed, so a failing frame stays partly drawn and needsRedraw stays
	 * false until update or resetState sets it again.
	 */
	final void paint() {
		if(!needsRedraw) return;
		
		needsRedraw = false;
		try {
			String itemText;
			int fieldWidth;

			if(screenState != 3) {
				visibleRows = (centerY - (padding << 1)) / lineHeight;
								
				if(GameCanvas.screenHeight - (titleY + visibleRows * lineHeight) < (arrowDownImage.getHeight() << 1)) {
					visibleRows--;
				}
			}

			if(screenState == 1 || screenState == 2) {
				paintBackground(GameCanvas.screenGraphics);
				int y = titleY + padding;

				// The score column is as wide as seven digits; names start left of it by the
				// widest item, or at x 5 when they don't fit.
				fieldWidth = BitmapFont.getStringWidth("0000000");
				int itemStart = GameCanvas.screenWidth - fieldWidth;
				if(screenState == 2) {
					int maxWidth = 0;
					for(int i = 0; i < items.length; i++) {
						int strW = BitmapFont.getStringWidth(items[i]);
						
						if(maxWidth < strW) {
							maxWidth = strW;
						}
					}
					itemStart -= maxWidth;
					if(itemStart < 0) {
						itemStart = 5;
					}
					// The table starts four lines above the title position when
					// GameCanvas.initialized is true, otherwise three.
					if(GameCanvas.initialized) {
						y -= (lineHeight << 2);
					} else {
						y -= (lineHeight * 3);
					}
				}

				int top = y;
				int index = scrollPosition;
				rects[0][0] = y - BitmapFont.getFontHeight();
				rects[0][1] = BitmapFont.getFontHeight();

				// Draws at most visibleRows rows from scrollPosition, and stops at the end of
				// items.
				while(index < (scrollPosition + visibleRows) && index < items.length) {					
					itemText = items[index];

					if(screenState == 1) {
						if(index < selectedIndex) {
							rects[0][1] += lineHeight;
						}
						if(index > selectedIndex) {
							rects[1][1] += lineHeight;
						}

						try {
							if(index == selectedIndex) {
								rects[1][0] = y + lineHeight;
								rects[1][1] = lineHeight;

								rects[2][0] = y;
								rects[2][1] = lineHeight;
								
								cursor.draw(GameCanvas.screenWidth >> 1, y + (BitmapFont.getFontHeight() >> 1));
							}
						} catch(Exception exception) {
							exception.printStackTrace();
						}

						BitmapFont.drawString(GameCanvas.screenGraphics, itemText, GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
					} else {
						BitmapFont.drawString(GameCanvas.screenGraphics, itemText, itemStart, y, Graphics.LEFT | Graphics.TOP);
						BitmapFont.drawString(GameCanvas.screenGraphics, "" + scores[index], GameCanvas.screenWidth - 10, y, Graphics.RIGHT | Graphics.TOP);
					}
					y += lineHeight;
					index++;
				}
				itemText = null;

				// The up and down arrows appear only when rows are hidden above or below.
				if(scrollPosition != 0) {
					GameCanvas.screenGraphics.drawImage(arrowUpImage, GameCanvas.screenWidth >> 1, top - padding, Graphics.HCENTER | Graphics.BOTTOM);
				}
				
				if(scrollPosition + visibleRows < items.length) {
					GameCanvas.screenGraphics.drawImage(arrowDownImage, GameCanvas.screenWidth >> 1, y + 3, Graphics.HCENTER | Graphics.TOP);
				}

				// The QUIT and UPLOAD labels sit over the soft keys that update() handles in state
				// 2: left soft key exits, fire or right soft key asks to upload.
				if(screenState == 2) {
					if(showYourScore) {
						y += lineHeight;
						BitmapFont.drawString(GameCanvas.screenGraphics, Input.getText("YOURSCORE"), 10, y, Graphics.LEFT | Graphics.TOP);
						y += lineHeight;
						BitmapFont.drawString(GameCanvas.screenGraphics, playerName, 10, y, Graphics.LEFT | Graphics.TOP);
						BitmapFont.drawString(GameCanvas.screenGraphics, "" + Engine.score, GameCanvas.screenWidth - 10, y, Graphics.RIGHT | Graphics.TOP);
					}
					
					BitmapFont.drawString(GameCanvas.screenGraphics, Input.getText("QUIT"), 10, GameCanvas.screenHeight - 13, Graphics.LEFT | Graphics.TOP);
					BitmapFont.drawString(GameCanvas.screenGraphics, Input.getText("UPLOAD"), GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 13, Graphics.RIGHT | Graphics.TOP);					
				}
			}

			if(screenState == 3) {
				paintList();
				return;
			}

			if(screenState == 4) {
				paintBackground(GameCanvas.screenGraphics);
				// update() flips Engine.cheatEnabled just before entering state 4, so the card
				// shows the text for the new setting.
				BitmapFont.drawString(GameCanvas.screenGraphics, Engine.cheatEnabled ? titleTextAlt : titleText, GameCanvas.screenWidth >> 1, titleY + padding + 4, Graphics.HCENTER | Graphics.TOP);
				return;
			}

			if(screenState == 5) {
				int y;

				for(int i = 0; i < rects.length; i++) {
					rects[i][0] = 0;
					rects[i][1] = 0;
				}

				paintBackground(GameCanvas.screenGraphics);
				y = titleY;

				GameCanvas.screenGraphics.setColor(highlightColor);
				BitmapFont.drawString(GameCanvas.screenGraphics, Input.getText("ENTER_NAME"), GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
				y += (lineHeight + 4);

				// The name box is ten 'W' widths plus 10 pixels, centered on the screen.
				fieldWidth = (BitmapFont.getStringWidth("WWWWWWWWWW") + 10);

				GameCanvas.screenGraphics.setColor(0x90788A);
				GameCanvas.screenGraphics.fillRoundRect((GameCanvas.screenWidth - fieldWidth) >> 1, y - 2, fieldWidth, lineHeight + 4, 8, 8);
				GameCanvas.screenGraphics.setColor(highlightColor);
				BitmapFont.drawString(GameCanvas.screenGraphics, playerName, GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);

				y += (lineHeight + 4);
				BitmapFont.drawString(GameCanvas.screenGraphics, Input.getText("USE_ARROWS"), GameCanvas.screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
				return;
			}
			// States 6, 7 and 8 share a box a quarter of the screen tall; in state 6 the left soft
			// key answers NO (back to 2) and fire answers YES (on to 7).
			if(screenState == 6) {
				paintBackground(GameCanvas.screenGraphics);
				
				GameCanvas.screenGraphics.setColor(0xF0EAF1);
				GameCanvas.screenGraphics.fillRect(1, (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 3), GameCanvas.screenWidth - 2, GameCanvas.screenHeight >> 2);
				GameCanvas.screenGraphics.setColor(0x6739C6);
				GameCanvas.screenGraphics.drawRect(1, (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 3), GameCanvas.screenWidth - 2, GameCanvas.screenHeight >> 2);
				
				BitmapFont.drawString(GameCanvas.screenGraphics, Input.getText("UPLOAD_QUEST"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				
				BitmapFont.drawString(GameCanvas.screenGraphics, Input.getText("NO"), 10, GameCanvas.screenHeight - 13, Graphics.LEFT | Graphics.TOP);
				BitmapFont.drawString(GameCanvas.screenGraphics, Input.getText("YES"), GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 13, Graphics.RIGHT | Graphics.TOP);					
				return;
			}
			
			// update() performs the upload while the state is 7.
			if(screenState == 7) {
				paintBackground(GameCanvas.screenGraphics);
				
				GameCanvas.screenGraphics.setColor(0xF0EAF1);
				GameCanvas.screenGraphics.fillRect(1, (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 3), GameCanvas.screenWidth - 2, GameCanvas.screenHeight >> 2);
				GameCanvas.screenGraphics.setColor(0x6739C6);
				GameCanvas.screenGraphics.drawRect(1, (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 3), GameCanvas.screenWidth - 2, GameCanvas.screenHeight >> 2);
				
				BitmapFont.drawString(GameCanvas.screenGraphics, Input.getText("UPLOAD_MSG"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			
			// Fire returns to the table; the left soft key is ignored in this state.
			if(screenState == 8) {
				paintBackground(GameCanvas.screenGraphics);
				
				GameCanvas.screenGraphics.setColor(0xF0EAF1);
				GameCanvas.screenGraphics.fillRect(1, (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 3), GameCanvas.screenWidth - 2, GameCanvas.screenHeight >> 2);
				GameCanvas.screenGraphics.setColor(0x6739C6);
				GameCanvas.screenGraphics.drawRect(1, (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 3), GameCanvas.screenWidth - 2, GameCanvas.screenHeight >> 2);
				
				BitmapFont.drawString(GameCanvas.screenGraphics, Input.getText("ERROR"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				BitmapFont.drawString(GameCanvas.screenGraphics, Input.getText("OK"), GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 13, Graphics.RIGHT | Graphics.TOP);					
				return;
			}
			

		} catch(Exception exception) {
		}
	}
	/**
	 * Black fill, then the background centered and the corner image top right; a drawing exception
	 * is swallowed, leaving whatever was drawn before it.
	 */
	static void paintBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		try {
			
			g.drawImage(Engine.backgroundImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
			GameCanvas.screenGraphics.drawImage(Engine.cornerImage, GameCanvas.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
			
		} catch(Exception exception) {
		}
	}
	final void update() {
		// The menu checks each key against the next expected one in cheatKeys; a match consumes
		// the key, and a wrong key resets the count without consuming it, e.g. 1, 8, 5 starts over
		// at 5. Only the full six toggles Engine.cheatEnabled; otherwise the code goes on to the
		// shared navigation below.
		if(screenState == 1) {
			needsRedraw = true;
			if(Input.lastKey != 0) {
				if(cheatKeys[cheatIndex] == Input.lastKey) {
					Input.lastKey = 0;
					if(++cheatIndex == cheatKeys.length) {
						cheatIndex = 0;
						Engine.cheatEnabled = !Engine.cheatEnabled;
						screenState = 4;
						return;
					}
				} else {
					cheatIndex = 0;
				}
			}
		} else if(screenState == 4) {
			if(Input.fire || Input.rightSoftKey) {
				Input.fire = false;
				Input.rightSoftKey = false;
				needsRedraw = true;
				screenState = 1;
			}
			return;
		} else if(screenState == 5) {
			if(Input.up) {
				needsRedraw = true;
				Input.up = false;
				selectedIndex++;
				// Wraps past the end, e.g. index 41 plus one goes back to 0, 'A'.
				if(selectedIndex > alphabet.length() - 1) {
					selectedIndex = 0;
				}
				if(playerName.length() > 0) {
					playerName = playerName.substring(0, playerName.length() - 1) + alphabet.charAt(selectedIndex);
				} else {
					playerName = "" + alphabet.charAt(selectedIndex);
				}
				return;
			} else if(Input.down) {
				needsRedraw = true;
				Input.down = false;
				selectedIndex--;
				if(selectedIndex < 0) {
					selectedIndex = alphabet.length() - 1;
				}
				if(playerName.length() > 0) {
					playerName = playerName.substring(0, playerName.length() - 1) + alphabet.charAt(selectedIndex);
				} else {
					playerName = "" + alphabet.charAt(selectedIndex);
				}
				return;
			} else if(Input.right) {
				// Once the name has 9 characters the right key does nothing and its flag stays
				// set.
				if(playerName.length() < 9) {
					needsRedraw = true;
					Input.right = false;
					selectedIndex = 0;
					playerName += alphabet.charAt(selectedIndex);
					return;
				}
			} else if(Input.left) {
				needsRedraw = true;
				Input.left = false;
				if(playerName.length() == 1) {
					selectedIndex = 0;
					playerName = "" + alphabet.charAt(selectedIndex);
					return;
				}
				playerName = playerName.substring(0, playerName.length() - 1);
				// After a deletion the index follows the new last character, so the next up or
				// down steps from it; a character missing from the alphabet maps to 0.
				selectedIndex = alphabet.indexOf(playerName.charAt(playerName.length() - 1));
				if(selectedIndex == -1) {
					selectedIndex = 0;
				}
				return;
			} else if(Input.fire || Input.rightSoftKey) {
				Input.fire = false;
				Input.rightSoftKey = false;
				screenState = 1;
				needsRedraw = true;
				// Confirming the name returns to the menu with row 3 selected and alternateMode
				// set.
				selectedIndex = 3;
				alternateMode = true;
				return;
			}
			return;
		} else if(screenState == 7) {
			// The upload runs inside this call; success shows the refreshed static table, failure
			// shows the error dialog.
			boolean res = submitScores();
			
			if(res) {					
				screenState = 2;			
				
				showYourScore = true;
				for(int i = 0; i < highScoreNames.length; i++) {
					if(highScoreNames[i].equals(HighScoreScreen.playerName) && highScores[i] == Engine.score) {
						showYourScore = false;
						break;
					}
				}
				setItemsAndScores(highScoreNames, highScores);
			} else {
				screenState = 8;
			}
			
			needsRedraw = true;
			return;
		}
		// Shared navigation for states 1, 2, 3, 6 and 8.
		fireReleased = false;
		if(Input.up) {
			needsRedraw = true;
			Input.up = false;
			if(screenState == 1) {
				if(selectedIndex > 0) {
					selectedIndex--;
					if(scrollPosition > selectedIndex) {
						scrollPosition = selectedIndex;
					}
				}
			}
			if(screenState == 2 || screenState == 3) {
				if(scrollPosition > 0) {
					scrollPosition--;
				}
			}
		} else if(Input.down) {
			needsRedraw = true;
			Input.down = false;
			if(screenState == 1) {
				if(selectedIndex < items.length - 1) {
					selectedIndex++;

					// Scrolls just enough to keep the selection on screen, e.g. top 0 with 8 rows
					// scrolls to 1 when row 8 is selected.
					if(scrollPosition + visibleRows - 1 < selectedIndex) {
						scrollPosition++;
					}
				}
			}
			if(screenState == 2) {
				if(scrollPosition < (items.length - visibleRows)) {
					scrollPosition++;
				}
			}
			if(screenState == 3) {
				if(scrollPosition + visibleRows < itemCount) {
					scrollPosition++;
				}
			}
		} else if(Input.fire || Input.rightSoftKey) {
			needsRedraw = true;
			Input.fire = false;
			Input.rightSoftKey = false;

			if(screenState == 1) {
				fireReleased = true;
			}

			// Fire on the last menu row requests exit.
			if(screenState == 1 && fireReleased && (selectedIndex == items.length - 1)) {
				exitRequested = true;
			}				
			// Fire turns a page: the last drawn row becomes the top, clamped to keep the page
			// full, e.g. 30 lines, 12 visible, last drawn 22 gives 18.
			if(screenState == 3) {
				if(scrollPosition + visibleRows < itemCount) {
					scrollPosition = lastDrawnIndex;
					if(scrollPosition + visibleRows > itemCount) {
						scrollPosition = itemCount - visibleRows;
					}
				}
			}
			// Upload flow: 2 goes to 6, 6 to 7, and from 8 back to 2.
			if(screenState == 2) {
				screenState = 6;
				
				
				return;
			}
			if(screenState == 6) {
				screenState = 7;
				return;
			}				
			if(screenState == 8) {
				screenState = 2;
				return;
			}
		} else if(Input.leftSoftKey) {
			Input.leftSoftKey = false;
			needsRedraw = true;
			
			// Left soft key backs out of the question, is ignored in the error dialog, and
			// requests exit anywhere else.
			if(screenState == 6) {
				screenState = 2;
				return;
			}
			if(screenState != 8) {
				exitRequested = true;
			}
		}
	}
	/**
	 * Keeps the given array references, so later changes to the static score arrays show in state
	 * 2.
	 */
	final void setItemsAndScores(String[] itemsArray, int[] scoresArray) {
		items = itemsArray;
		scores = scoresArray;
	}
	/**
	 * Reads items[0] and leftBorderImage, so it needs a non-empty array and the images loaded.
	 */
	final void setItems(String[] newItems) {
		items = newItems;
		int itemWidth = BitmapFont.getStringWidth(items[0]);

		for(int i = 1; i < items.length; i++) {
			itemWidth = BitmapFont.getStringWidth(items[i]);
		}

		itemWidth = leftBorderImage.getWidth();
	}
	// Masks an application property with its key, counts the zero bytes and stores the result under the key
	static int computeChecksum(MIDlet midlet, Hashtable hashtable) {
		int checksum;

		// This seed is returned unchanged when the property is missing or anything throws.
		checksum = Input.checksumSeed();
		try {
			String key = new String(Input.propertyKey);
			String appProperty = midlet.getAppProperty(key);
			byte[] temp = new byte[appProperty.length()];
			int zeros = 0;

			// The key repeats over the property, e.g. with a 3-character key the property
			// characters pair with key positions 0, 1, 2, 0, 1, 2.
			for(int i = 0, j = 0; i < temp.length; i++, j++) {
				j = j >= key.length() ? 0 : j;
				temp[i] = (byte)(key.charAt(j) & appProperty.charAt(i));
				if(temp[i] == (byte)0) {
					zeros++;
				}
			}

			// E.g. 4 zero bytes, key length 5 and seed 7 give -4 * 5 - 7 = -27, stored as a
			// decimal string.
			checksum = -zeros * key.length() - checksum;
			hashtable.put(key, checksum + "");

			return checksum;
		} catch(Exception e) {
		}

		return checksum;
	}
}
