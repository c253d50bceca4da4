/*
 * Runs two screen-by-screen state machines over the same static state and cursor fields.
 * updateState checks a usage license, from saved credits or an eight-byte certificate download,
 * and stays at 6 once it gets there. handleInput drives an online ranking flow that sends the
 * player's score and shows the top ten and the entries around the player. drawMenu and drawStatus
 * paint the license screens, and drawPage paints the ranking screens. Saved values live in a
 * 232-byte record "p": the first 204 bytes are carried over unchanged, followed by credits, start
 * and expiry times, and two scores. downloadBytes performs every HTTP GET and returns null on any
 * failure, which callers turn into an error state.
 */
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public abstract class AppMenu extends BaseCanvas
{
	/**
	 * dataMissing records whether the "p" record was absent at load; it is handed to writeRecord
	 * and cleared after the first save.
	 */
	private static boolean dataMissing, needRedraw;
	/**
	 * state and cursor are shared by updateState, handleInput and the painters, so the same number
	 * means different screens in each machine; timer is both the state 5 countdown and
	 * drawStatus's bar value.
	 */
	private static int state, cursor, timer, credits;
	private static long startTime, expireTime, nextStateTime;
	private static byte dataBlock[];
	/**
	 * Text ids for the menu rows, one row per updateState state 1 to 4, looked up with state-1 in
	 * drawMenu.
	 */
	private static final int menuItemIds[][]=
	{
		{
			2,3,4,5,6
		},
		{
			7,8
		},
		{
			7,9,10,11,12
		},
		{
			13,14,11,12
		}
	};
	
	private static boolean premium;
	/**
	 * MIN_VALUE marks "no score yet"; the getters report it as 0.
	 */
	private static int topScore=Integer.MIN_VALUE;
	private static int currentScore=Integer.MIN_VALUE;
	private static final String menuLabels[]={"","","",""};
	private static String titleLine1="",titleLine2="";
	private static boolean initialized;
	
	private static final String[] rankNames=new String[10];
	private static final String[] rankPoints=new String[10];
	private static final String[] tierNames=new String[3];
	private static final String[] tierPoints=new String[3];
	/**
	 * Last good ranking reply, kept so screen 2 can jump straight to view 11 without a new
	 * download; it is cleared when the server answers with an error code.
	 */
	private static byte[] responseData;
	private static String requestId;
	
	/**
	 * Set once the eRk call answers 00 or 31, so later ranking fetches skip that call.
	 */
	private static boolean regDone=false;
	private static boolean registered=false;
	
	/**
	 * Rank text for the three entries around the player, such as "12位"; it is empty when an offset
	 * can't be parsed, and that emptiness decides the highlighted row.
	 */
	private static final String[] tierLabels=new String[3];
	
	protected static int progressDone=0;
	protected static int totalSize=0;
	
	// license check: use saved credits if present, otherwise fetch the certificate
	protected static final boolean updateState()
	{
		switch(state)
		{
			case 0:
			{
				dataBlock=readRecord("p");
				dataMissing=dataBlock==null;
				
				if(!dataMissing)
				{
					// Saved layout: credits at 204, start and expiry as 8 bytes each at 208 and
					// 216, top score at 224, current score at 228.
					credits=readInt(dataBlock,204);
					for(int q=0;q<8;q++)
					{
						// Shifting eight bytes into a long pushes out any earlier value, so each
						// field ends up holding exactly the stored 64-bit time.
						startTime=(startTime<<8)+(dataBlock[208+q] & 0xff);
						expireTime=(expireTime<<8)+(dataBlock[216+q] & 0xff);
					}
					new String(dataBlock,10,13);
					topScore=readInt(dataBlock,224);
					currentScore=readInt(dataBlock,228);
				}
				// Saved credits with a start time go straight to spending a credit (5); otherwise
				// state 1 waits up to 4 seconds before contacting the certificate server.
				state=credits>0 && startTime!=0L?5:1;
				nextStateTime=System.currentTimeMillis()+4000;
				break;
			}
			case 1:
			{
				if(nextStateTime<System.currentTimeMillis() || (keysPressed()&0x10020)!=0)
				{
					// fetchCertStatus returns 2, 3 or 4, used directly as the next state: 2 goes
					// on to spend a credit, 3 and 4 show the three-way menu.
					state=fetchCertStatus();
					if(state!=2)
						cursor=0;
				}
				break;
			}
			case 2:
			{
				timer=60;
				state=5;
				break;
			}
			case 3:
			case 4:
			{
				if((keysPressed()&0x10020)!=0)
				{
					// Row 0 retries the certificate after a fresh 4-second wait, row 1 opens the
					// portal page, row 2 quits.
					switch(cursor)
					{
						case 0:
						{
							state=1;
							nextStateTime=System.currentTimeMillis()+4000;
							break;
						}
						case 1:
							try
							{
								String url=midlet.getAppProperty("AGES-MNT-TOP-URL");
								if(url==null)
									url="http://w.game-portal.example/";
								// platformRequest returns true when the MIDlet must exit before
								// the page opens; otherwise showNotify restores the canvas.
								if(midlet.platformRequest(url))
								{
									midlet.notifyDestroyed();
								}
							}
							catch(ConnectionNotFoundException cnfe){}
							canvas.showNotify();
							break;

						case 2:
						{
							midlet.notifyDestroyed();
							return false;
						}
					}
				}
				else if((keysTriggered&0x1005)!=0)
				{
					// Wraps 0 to 2 and 2 to 0, so the arrow cycles through the three rows drawMenu
					// draws.
					cursor--;
					if(cursor<0)
						cursor=2;
				}
				else if((keysTriggered&0x8100)!=0)
				{
					cursor++;
					if(cursor>2)
						cursor=0;
				}
				break;
			}
			case 5:
				// Once the countdown passes zero, one credit is spent. A license whose expiry has
				// passed, or whose start lies in the future, is cleared before saving, so the next
				// load returns to state 1.
				if(--timer<0)
				{
					timer=0;
					credits--;
					if(expireTime<System.currentTimeMillis() || startTime>System.currentTimeMillis())
						startTime=expireTime=0L;
					saveData();
					state=6;
				}
				break;
		}
		// No case handles 6, so once reached the result stays true on every later call.
		return state==6;
	}
	
	protected static final void drawMenu()
	{
		if(state==0 || state==5 || state==6)
			return;
		PuyoPuyo2.clearScreen();
		// States 1 and 2 share title text 0, states 3 and 4 title text 1; nothing is drawn for 0,
		// 5 and 6.
		drawCenteredText(0xffa0a0,state<3?0:1,4);
		for(int i=menuItemIds[state-1].length-1;i>=0;i--)
			drawCenteredText(0x80c0f0,menuItemIds[state-1][i],10+12*(i+1));
		if(state>=3)
		{
			drawString(0xffffff,"リトライする",29,81,ScaledGraphics.TOP|ScaledGraphics.LEFT);
			drawString(0xffffff,"★ぷよぷよ！アクメへ",29,94,ScaledGraphics.TOP|ScaledGraphics.LEFT);
			drawString(0xffffff,"アプリを終了する",29,107,ScaledGraphics.TOP|ScaledGraphics.LEFT);
			// The arrow moves 13 pixels per row from 81, so cursor 2 lands at 107, level with the
			// third choice.
			drawString(0xffffff,"→",13,81+13*cursor,ScaledGraphics.TOP|ScaledGraphics.LEFT);
		}
		copyToScreen(0,0,120,120,0,0);
	}
	
	protected static final void drawStatus(int amount)
	{
		// The cap of 256 fills the 64-pixel interior exactly: a timer of 128 gives 128*64/256 = 32
		// pixels.
		timer+=amount;
		if(timer>256)
			timer=256;
		PuyoPuyo2.clearScreen();
		drawCenteredText(0xffffff,15,32);
		drawCenteredText(0xffffff,16,48);
		// A TRIAL application property replaces the credit count with the fixed trial notice.
		if(null!=midlet.getAppProperty("TRIAL"))
		{
			drawCenteredString(0xffffff,"本アプリは体験版です",84);
			drawCenteredString(0xffffff,"45秒間対戦できます",94);
		}
		else
			drawCenteredString(0xffffff,getText(17)+credits,80);
		// The frame is drawn in the current colour, then the orange fill sits one pixel inside it.
		screen.fillScaledRect(27,70,66,10);
		screen.setColor(0xff8040);
		screen.fillScaledRect(28,71,timer*64/256,8);
		copyToScreen(0,0,120,120,0,0);
	}
	
	protected static final boolean handleInput()
	{
		// The first call forces state 0, replacing whatever updateState left in the shared field.
		if(!initialized)
		{
			state=0;
			initialized=true;
		}
		switch(state)
		{
			case 0:
			{
				state=1;
				cursor=0;
				needRedraw=true;
				return false;
			}
			case 1:
			{
				if((keysTriggered & 0x9105) != 0)
				{
					// Adding 2 under modulo 3 moves back one row: 0 becomes 2, 1 becomes 0.
					if((keysTriggered & 0x1005) != 0) cursor += 2;
					else if((keysTriggered & 0x8100) != 0) cursor += 1;
					cursor %= 3;
					needRedraw = true;
				}
				if((keysPressed() & 0x10c20) != 0)
				{
					// Row 2 leaves the flow by resetting to 0 and returning true; rows 0 and 1
					// open confirmation screens 2 and 3 with the second option selected.
					if(cursor == 2)
					{
						state = 0;
						return true;
					}
					state = cursor == 0 ? 2 : 3;
					cursor = 1;
					needRedraw = true;
				}
				return false;
			}
			case 2:
			case 3:
			{
				if((keysTriggered & 0x9105) != 0)
				{
					cursor ^= 1;
					needRedraw = true;
				}
				if((keysPressed() & 0x10c20) != 0)
				{
					// The first option advances 2 to 4 (fetch ranking) and 3 to 5 (check
					// certificate). The second returns to the menu, except that screen 2 shows the
					// cached ranking (11) when one is loaded.
					state = cursor == 0 ? state + 2 : state == 2 && responseData != null ? 11 : 1;
					cursor = 0;
					needRedraw = true;
				}
				return false;
			}
			case 4:
			{
				// Unregistered players see notice screen 7 instead of contacting the server.
				if(!registered)
				{
					needRedraw=true;
					state=7;
					return false;
				}
				if(!regDone)
				{
					byte[] bin;
					if((bin=downloadBytes("http://rcs.ranking-site.example/servlet/eRk?aid=YOUR_APP_ID"
							+ "&rid=" + requestId,9))==null)
					{
						state=6;
						return false;
					}
					// "00" and "31" both count as success; "45" and "43" get message screens 8 and
					// 10, and any other code gets error screen 6.
					if(!new String(bin,0,2).equals("00") && !new String(bin,0,2).equals("31"))
					{
						if(new String(bin,0,2).equals("45"))
							state=8;
						else if(new String(bin,0,2).equals("43"))
							state=10;
						else
							state=6;
						return false;
					}
					regDone=true;
				}
				
				responseData=downloadBytes("http://rcs.ranking-site.example/servlet/gRkL?aid=YOUR_APP_ID"
						+ "&scr=" + getCurrentScore()
						+ "&typ1=3+4",
					451);
				if(responseData==null)
				{
					state=6;
					return false;
				}
				// status code, then the top ten entries, then three entries around the player
				if(responseData.length>=451 && (new String(responseData,0,2).equals("00") ||
					new String(responseData,0,2).equals("31")))
				{
					// Byte counts: a 9-byte header, then one 36-byte top-ten entry, nine 33-byte
					// entries and a 7-byte gap, then the same 36 + 33 + 33 for the nearby entries:
					// 9+36+297+7+36+66 = 451.
					int z=0,tier=0;
					int q=9;
					// "00" also marks premium, which picks title text 54 over 53 in drawPage.
					premium=new String(responseData,0,2).equals("00");
					for(int i=0;i<10;i++)
					{
						if(i==0)
						{
							rankNames[i]=new String(responseData,q+5,16).trim();
							rankPoints[i]=new String(responseData,q+16+11,9).trim();
							q+=16+11+9;
						}
						else
						{
							rankNames[i]=new String(responseData,q+2,16).trim();
							rankPoints[i]=new String(responseData,q+16+8,9).trim();
							q+=16+8+9;
						}
					}
					q+=5+2;
					for(int i=0;i<3;i++)
					{
						if(i==0)
						{
							// The first nearby entry carries its absolute rank as five hex digits,
							// so "0000C" becomes "12位".
							z=Integer.parseInt(new String(responseData,q+0,5).trim(),16);
							tierLabels[i]=Integer.toString(z)+"位";
							tierNames[i]=new String(responseData,q+5,16).trim();
							tierPoints[i]=new String(responseData,q+16+11,9).trim();
							q+=16+11+9;
						}
						else
						{
							// following entries hold their rank as an offset from the first one
							String tierMin=new String(responseData,q+0,2).trim();
							try
							{
								tier=Integer.parseInt(tierMin,16);
								tierLabels[i]=Integer.toString(z+tier)+"位";
							}
							catch(Exception e)
							{
								tierLabels[i]="";
							}
							tierNames[i]=new String(responseData,q+2,16).trim();
							tierPoints[i]=new String(responseData,q+16+8,9).trim();
							q+=16+8+9;
						}
					}
					// Picks the player's own entry: index 0 when the third rank is empty and the
					// first is 1位, otherwise the middle one. drawPage highlights that same row.
					tier=tierLabels[2].length()==0 && tierLabels[0].equals("1位")?0:1;
					if(topScore==Integer.MIN_VALUE || topScore<Integer.parseInt(tierPoints[tier]))
						topScore=Integer.parseInt(tierPoints[tier]);
					needRedraw=true;
					saveData();
					state=11;
					cursor=0;
				}
				else
				{
					// The cached reply is dropped on failure, so screen 2 no longer offers it.
					state=new String(responseData,0,2).equals("45")?8:new String(responseData,0,2).equals("43")?10:6;
					responseData=null;
				}
				return false;
			}
			case 5: // check cert
				// Status 2 means the certificate parsed; 3 and 4 both end on error screen 6.
				if(fetchCertStatus()==2)
				{
					if(saveData())
						state=registered?1:7;
					else
						state=9;
					cursor=0;
				}
				else state=6;
				needRedraw=true;
				break;
			case 6:
			case 11:
			case 12:
				// Only view 12 scrolls. cursor is the first of three visible rows, capped at 7 so
				// rows cursor..cursor+2 stay within ten. It steps back when the lowest row has no
				// entry.
				if((keysTriggered & 0x9105) != 0 && state == 12)
				{
					cursor += (keysTriggered & 0x1005) != 0 ? -1 : 1;
					if(cursor > 7) cursor = 7;
					if(rankNames[cursor + 2] == null) cursor--;
					if(cursor < 0) cursor = 0;
					needRedraw = true;
				}
				// Left/right flips between nearby view 11 and top-ten view 12; error screen 6
				// ignores it.
				if((keysTriggered & 0x6050) != 0)
					if(state != 6)
					{
						state = state == 11 ? 12 : 11;
						cursor = 0;
						needRedraw = true;
					}
				if((keysPressed() & 0x10c20) != 0)
				{
					state = 1;
					cursor = 0;
					needRedraw = true;
				}
				// Forces a repaint every 32 frames so the blinking arrows in drawPage change
				// phase.
				needRedraw |= (frameCount&31)==0;
				return false;
			case 7:
			case 8:
			case 9:
			case 10:
				// Screens 7 to 10 return to the menu on select and otherwise fall through to
				// return false.
				if((keysPressed() & 0x10c20) != 0)
				{
					state = 1;
					needRedraw = true;
				}
			default:
				return false;
		}
		return false;
	}
	
	protected static final void drawPage()
	{
		PuyoPuyo2.clearScreen();
		switch(state)
		{
			case 1:
				for(int q=menuLabels.length-1;q>=0;q--)
					drawCenteredString(0xffa0a0,menuLabels[q],4+14*q);
				drawCenteredString(0xa0a0ff,titleLine1,48);
				drawCenteredString(0xa0a0ff,titleLine2,62);
				for(int q=2;q>=0;q--)
					drawTextAt(q==cursor?0xffffff:0x808080,18+q,18,82+14*q-4);
				PuyoPuyo2.drawCursor(6,84+14*cursor-4);
				break;
			case 2:
			case 3:
				for(int q=3;q>=0;q--)
					drawCenteredText(0xffffff,21+(state-2)*4+q,20+q*14);
				for(int q=1;q>=0;q--)
					drawTextAt(q==cursor?0xffffff:0x808080,29+q,42,96+14*q-4);
				PuyoPuyo2.drawCursor(30,98+14*cursor-4);
				break;
			case 4:
			case 5:
				drawCenteredText(0xffffff,33,54);
				break;
			case 6:
				drawCenteredText(0xffffff,34,54);
				break;
			case 7:
				drawCenteredText(0xffffff,36,20);
				for(int q=1;q<6;q++)
					drawCenteredText(0xffffff,36+q,26+14*q);
				break;
			case 8:
				for(int q=0;q<4;q++)
					drawCenteredText(0xffffff,42+q,34+14*q);
				break;
			case 9:
				for(int q=0;q<2;q++)
					drawCenteredText(0xffffff,48+q,26+14*q);
				for(int q=2;q<5;q++)
					drawCenteredText(0xffffff,48+q,40+14*q);
				break;
			case 10:
				for(int q=0;q<2;q++)
					drawCenteredText(0xffffff,46+q,48+14*q);
				break;
			case 11:
				screen.setColor(0xffffff);
				// blinking arrows on the left and right edges
				if((frameCount&32)==0)
					for(int y=4;y>=0;y--)
					{
						screen.drawThickLine(y,69-y,y,69+y);
						screen.drawThickLine(120-y-1,69-y,120-y-1,69+y);
					}
				drawCenteredText(0xffffff,premium?54:53,2);
				drawCenteredText(0xffa0a0,55,17);
				for(int q=2;q>=0;q--)
					if(tierNames[q].length()!=0)
					{
						// The player's row turns yellow under the same rule handleInput used to
						// pick the points for topScore. Rank and points share a line, the name is
						// 14 pixels below, and rows are 28 apart.
						drawString(((tierLabels[2].length()==0 && q==0 && tierLabels[0].equals("1位")) ||
							(tierLabels[2].length()!=0 && q==1))?0xffff50:0xffffff,
							tierLabels[q],49,36+q*28-3,ScaledGraphics.TOP|ScaledGraphics.RIGHT);
						drawString(((tierLabels[2].length()==0 && q==0 && tierLabels[0].equals("1位")) ||
							(tierLabels[2].length()!=0 && q==1))?0xffff50:0xffffff,
							tierPoints[q]+"点",49+65,36+q*28-3,ScaledGraphics.TOP|ScaledGraphics.RIGHT);
						drawString(((tierLabels[2].length()==0 && q==0 && tierLabels[0].equals("1位")) ||
							(tierLabels[2].length()!=0 && q==1))?0xffff50:0xffffff,
							tierNames[q],49+65,50+q*28-3,ScaledGraphics.TOP|ScaledGraphics.RIGHT);
					}
				break;
			
			case 12:
				screen.setColor(0xffffff);
				// blinking arrows: left and right edges, or top and bottom
				if((frameCount&32)==0)
					for(int y=4;y>=0;y--)
					{
						screen.drawThickLine(y,69-y,y,69+y);
						screen.drawThickLine(120-y-1,69-y,120-y-1,69+y);
					}
				else
					for(int y=4;y>=0;y--)
					{
						// The other phase draws horizontal triangles centred on column 60 at the
						// top and bottom.
						screen.drawThickLine(60-y,28+y,60+y,28+y);
						screen.drawThickLine(60-y,120-y-1,60+y,120-y-1);
					}
				drawCenteredText(0xffffff,premium?54:53,2);
				drawCenteredText(0xffa0a0,56,17);
				// Shows entries cursor to cursor+2, numbered cursor+q+1, skipping indexes past 9
				// and empty names.
				for(int q=2;q>=0;q--)
					if(cursor+q<=9)
						if(rankNames[cursor+q].length()!=0)
						{
							drawString(0xffffff,cursor+q+1+"位",49,36+q*28-3,ScaledGraphics.TOP|ScaledGraphics.RIGHT);
							drawString(0xffffff,rankPoints[cursor+q]+"点",49+65,36+q*28-3,ScaledGraphics.TOP|ScaledGraphics.RIGHT);
							drawString(0xffffff,rankNames[cursor+q],49+65,50+q*28-3,ScaledGraphics.TOP|ScaledGraphics.RIGHT);
						}
				break;
			default:
		}
		copyToScreen(0,0,120,120,0,0);
		needRedraw=false;
	}
	
	protected static final byte[] downloadBytes(String URL,int size,boolean checkRefuse)
	{
		// The third argument to Connector.open requests timeout exceptions, which end in the catch
		// like any other failure.
		byte[] bin=new byte[size];
		try
		{
			int totalBytes=0;
			networkBusy=true;
			HttpConnection c=(HttpConnection)Connector.open(URL,Connector.READ,true);
			c.setRequestMethod(HttpConnection.GET);
			InputStream in=c.openInputStream();
			int bytesRead=0;
			do
			{
				// Reads until a read returns no bytes or fewer than two bytes of room remain.
				bytesRead = in.read(bin, totalBytes, bin.length - totalBytes);
				if (bytesRead > 0)
					totalBytes += bytesRead;
			} while (totalBytes < bin.length-1 && bytesRead > 0);
			in.close();
			c.close();
			// A short reply is copied into an exact-length array, so callers can test its length;
			// fetchCertStatus rejects anything but 8 bytes.
			if(totalBytes!=bin.length)
			{
				final byte buffer[]=bin;
				bin=new byte[totalBytes];
				System.arraycopy(buffer,0,bin,0,totalBytes);
			}
			// A reply shorter than the marker throws in new String and also ends as null.
			if(checkRefuse && "APDATA__REFUSE".equals(new String(bin,0,"APDATA__REFUSE".length())))
				bin=null;
		}
		catch(Exception e)
		{
			bin=null;
		}
		return bin;
	}
	
	protected static final byte[] downloadBytes(String URL,int size)
	{
		return downloadBytes(URL,size,false);
	}
	
	protected static final void setScoreIfMatch(int score,int mode)
	{
		try
		{
			// Byte 23 of the saved record holds a one-digit mode; a missing record or a non-digit
			// makes the call ignore the score.
			if(Integer.parseInt(new String(dataBlock,23,1))!=mode)
				return;
		}
		catch(Exception e)
		{
			return;
		}
		// Only a better score, or the first one, is stored and saved at once.
		if(currentScore<score || currentScore==Integer.MIN_VALUE)
		{
			currentScore=score;
			saveData();
		}
	}
	
	protected static final int getCurrentScore()
	{
		if(currentScore==Integer.MIN_VALUE)
			return 0;
		return currentScore;
	}
	
	protected static final int getTopScore()
	{
		if(topScore==Integer.MIN_VALUE)
			return 0;
		return topScore;
	}

protected static final int getFlag() {
	// Reads the same digit as setScoreIfMatch, giving 0 when there is no record or it isn't a
	// digit.
	if(dataBlock == null) return 0;
	
	try {
		return Integer.parseInt(new String(dataBlock,23,1));
	} catch(Exception ex) {
		return 0;
	}
}
	
	private static final int fetchCertStatus()
	{
		byte[] bin;
		final String URL=midlet.getAppProperty("AGES-MNT-URL"),
			defaultURL="http://cert.mobile-site.example/reg/cert/cert011.txt?tmp1=part&tmp2=agesw&tmp3=puyo2";
		// Anything but exactly 8 bytes gives 4. A missing "OK" or non-numeric digits gives 3,
		// success gives 2, and updateState uses these as its next state.
		bin=downloadBytes(URL!=null?URL:defaultURL,8);
		if(bin==null || bin.length!=8)
			return 4;
		try
		{
			if(!"OK".equals(new String(bin,0,2)))
				return 3;
			parseCert(bin);
		}
		catch(RuntimeException e)
		{
			return 3;
		}
		return 2;
	}
	
	// certificate: "OK", two digits of credits, four digits of days until expiry
	private static final void parseCert(final byte[] data) throws RuntimeException
	{
		// For "OK030030": 3 credits and 30 days, 30*86,400,000 = 2,592,000,000 ms. The 24L keeps
		// the product in long arithmetic, since 9999 days would overflow an int.
		credits=Integer.parseInt(new String(data,2,2));
		startTime=System.currentTimeMillis();
		expireTime=startTime+Integer.parseInt(new String(data,4,4))*24L*60*60*1000;
	}
	
	private static final boolean saveData()
	{
		byte[] bin;
		// The first 204 bytes come unchanged from the loaded record, or zeros if none; seven ints
		// follow from 204 to 228.
		bin=new byte[232];
		if(dataBlock!=null)
			System.arraycopy(dataBlock,0,bin,0,204);
		writeInt(bin,204,credits);
		// Each time is split into high and low 32 bits at consecutive offsets, filling the 8-byte
		// slot updateState reads back.
		writeInt(bin,208,(int)(startTime>>32));
		writeInt(bin,212,(int)startTime);
		writeInt(bin,216,(int)(expireTime>>32));
		writeInt(bin,220,(int)expireTime);
		writeInt(bin,224,topScore);
		writeInt(bin,228,currentScore);
		// Passes whether the record was absent at load; afterwards the new array becomes the
		// loaded copy.
		writeRecord("p",bin,dataMissing);
		dataMissing=false;
		dataBlock=bin;
		return false;
	}

	protected static void drawDownloadStatus(int stateIn)
	{
		PuyoPuyo2.clearScreen();
		// stateIn 0 shows progress, 1 the failure prompt, 2 completion; other values leave a blank
		// screen.
		switch (stateIn)
		{
		case 0:
			drawCenteredString(0xffffff, "追加データを　", 32);
			drawCenteredString(0xffffff, "ダウンロード中", 45);
			screen.setColor(0xFFFFFF);
			screen.fillScaledRect(27, 70, 66, 10);
			screen.setColor(0xFF8040);
			if (totalSize == 0)
			{
				screen.fillScaledRect(28, 71, 1, 8);
			}
			else
			{
				// Width is progress in units of totalSize/64: totalSize 6400 and progressDone 3200
				// give 3200/100 = 32 pixels, with at least 1 pixel drawn.
				int bar = progressDone / (totalSize / 64);
				screen.fillScaledRect(28, 71, bar > 0 ? bar : 1, 8);
			}
			break;

		case 1:
			drawCenteredString(0xffffff, "ダウンロードに", 32);
			drawCenteredString(0xffffff, "失敗しました　", 45);
			drawCenteredString(0xffffff, "決定キーで　　", 58);
			drawCenteredString(0xffffff, "再開します　　", 71);
			break;

		case 2:
			drawCenteredString(0xffffff, "ダウンロードが", 32);
			drawCenteredString(0xffffff, "終了しました　", 45);
			drawCenteredString(0xffffff, "PRESS KETTEI KEY", 71);
			break;
		}
		copyToScreen(0, 0, 120, 120, 0, 0);
	}
}
