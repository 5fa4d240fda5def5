package cn.velvevik.main;
import android.app.ProgressDialog;
import android.hardware.SensorListener;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.AppInfo;
import cn.velvevik.lib.LongRange;
import cn.velvevik.lib.MdxDictionary;
import cn.velvevik.lib.PlainHtmlBuilder;
import cn.velvevik.lib.StyledHtmlBuilder;
import java.util.List;

public class MainActivity extends ActionBarActivity {

	public SearchController engine = null;
	private int showIndex;

    public EditText searchInput;
	boolean autoSearch = true;
	private boolean ready;
	private boolean toolbar1Button3;
	private int state = 0;
	
	LayoutAnimationController layoutAnimation;
	LayoutAnimationController listAnimation;
	Animation fadeOutAnim;
	private RefreshListView historyListView;
	SensorListener sensorListener = null;
	private ProgressDialog progressDialog;
	private MultiSearchWorker fuzzyThread=null;
	private SearchWorker fullSearchThread=null;
	private FullSearchHandler fullSearchHandler=null;
	private FuzzySearchHandler fuzzySearchHandler = null;
	private int screenWidth;
    
    public class SearchWorker extends Thread {
    	List <AppInfo> entries;
    	int foundCount;
    	private String []patterns;
    	private String currentTitle;
		boolean caseSensitive;
    	int itemIndex, reportedCount;
    	public volatile boolean stopRequested=false;
    	int totalLimit, perItemLimit, selectedCount;
    	private String query=null;
		long startTime=0;
		Prefetcher prefetcher = new Prefetcher();

		public String getQuery() {
    		return query;
    	}
		public int getFoundCount() {
			return foundCount;
		}
    	public void configure(String filter, List <AppInfo> selectedEntries, int itemLimit, int allLimit, boolean isCaseSensitive)
    	{
    		// Case-insensitive search lowercases the query once here; getQuery() then returns that
    		// lowercased form. Every "&"-separated term must match inside the same entry.
    		query =  (isCaseSensitive)?filter:filter.toLowerCase();
    		patterns = query.split("&");
    		entries = selectedEntries;
    		foundCount=0;
    		reportedCount = 0;
    		itemIndex=1;
    		caseSensitive=isCaseSensitive;
    		stopRequested=false;
    		perItemLimit = itemLimit;
    		totalLimit = allLimit;
    	}
    	/**
    	 * Scans one dictionary's records in order, taking buffers from the prefetcher. A hit is
    	 * reported to the engine as the key of the entry that contains it. The method returns
    	 * early on an encoding failure or when a match limit is reached.
    	 */
    	private void searchItem(int index)
    	{
    		try {
    			MdxDictionary dict = engine.getDictManager().getDictReader(index);
	    		if(dict==null) return;
	    		dict.resetCursor();
	    		if(selectedCount>1)
	    			currentTitle = engine.getDictManager().getDisplayName(index, false) + "(" + itemIndex + "/" + selectedCount +")";
	    		else
	    			currentTitle = engine.getDictManager().getDisplayName(index, false);
	    		
	    		itemIndex ++;
	    		byte [][] anyElements = new byte[patterns.length][];
	    		for(int i=0, count=patterns.length; i<count; i++) {
	    			anyElements[i] = MdxDictionary.encodeText(patterns[i], dict.getEncoding(), true);	    			
	    			// If any term cannot be encoded in this dictionary's encoding, the whole
	    			// dictionary is skipped.
	    			if(anyElements[i]==null) return;
	    		}
	    		
	    		long recordCount=dict.getEntryCount();
	    		long keyCount = dict.getKeyCount();
	    		// About 100 progress updates per dictionary, and at least one per record when
	    		// there are fewer than 100 records.
	    		long interval = recordCount/100;
	    		if(interval==0) interval = 1;
	    		LongRange range = new LongRange();
	    		long [] version = new long[1];
	    		int itemFound=0;
	    		
	    		Message message = new Message();
				message.arg1 = 0;
				// The progress bar maximum is the key count, so record positions are scaled to it
				// below.
				message.arg2 = (int)keyCount;
				message.obj = currentTitle;
				fullSearchHandler.sendMessage(message);
				int j = 0, startOffset, endOffset;
	    		int bufferInfo[] = new int[2];
	    		
	    		// The prefetcher is restarted at record 0 for each dictionary, while its thread
	    		// keeps running.
	    		prefetcher.reset(dict, 0);
	    		long offset2 = 0;
    			for( long i=0;i<recordCount && !stopRequested; i++) {
    	    		if(i%interval==0 || i==0) {
    	    			message = new Message();
    	    			// what stays 0 when nothing new was found since the last report, so the
    	    			// handler leaves the dialog message unchanged.
    	    			if(reportedCount == foundCount)
    	    				message.what = 0;
    	    			else
    	    				message.what = foundCount;
    	    			message.arg1 = 1;
    	    			// Scales the record index to the key range, e.g. record 40 of 200 with
    	    			// 5000 keys gives 1000.
    	    			message.arg2 = (int)(i*keyCount/recordCount);
    				    fullSearchHandler.sendMessage(message);
    				    reportedCount = foundCount;
    	    		}
	    			byte [] buffer = prefetcher.nextBuffer(bufferInfo);    	    			
	    			if( buffer!=null ) {
    	    			do {    
    	    				// j is relative to the current buffer, and offset2 is the absolute
    	    				// start of that buffer.
    	    				j = dict.searchBytes(buffer, j, bufferInfo[0], anyElements[0], caseSensitive );
    	    				if(j<0)
    	    					break;
    	            		String content=null;
    	    				// Taken under the same lock the prefetcher holds while reading,
    	    				// because both threads use the same dictionary object.
    	    				synchronized (MainActivity.this) {
    	    					content = dict.getKeyByOffset(i, offset2+j, range, version);
							}
    	    				if(content!=null) {
    	    					boolean goon = true;
    	    					
    	    					// 其余关键词须出现在同一条目范围内
    	    					if(anyElements.length>1) {
    	    						// The entry range from getKeyByOffset is converted to
    	    						// buffer-relative bounds, so the remaining terms are searched
    	    						// only inside this entry.
    	    						startOffset = (int)(range.lower-offset2);
    	    						endOffset = (int)(range.lower-offset2+range.upper);
    	    						
    		    					for(int k=1; k<anyElements.length; k++) {
    		    						if( dict.searchBytes(buffer, startOffset, endOffset, anyElements[k], caseSensitive )<0) {
    		    							goon = false;
    		    							break;
    		    						}
    		    					}
    	    					}
    	    					
    	    					if(goon) {
    	    						engine.addIndexItem(content, (int)version[0], index, foundCount==0);
	    	    					foundCount++;
	    	    					itemFound++;
	    	    					// A limit of 0 or less means unlimited. Reaching the total
	    	    					// limit also sets stopRequested, so the outer loop skips the
	    	    					// remaining dictionaries.
	    	    					if(totalLimit>0 && foundCount>=totalLimit) {
	    	    						stopRequested = true;
	    	    						return;
	    	    					} else if(perItemLimit>0 && itemFound>=perItemLimit)
	    	    						return;
    	    					}
    	    					
    	    					// Jumps past the end of the matched entry so it is not counted
    	    					// twice. An empty range breaks out instead of looping on the same
    	    					// position.
    	    					if(range.upper==0 || stopRequested )	    	    					
    	    						break;  
    	    					else
    	    						j = (int)(range.lower-offset2+range.upper);
    	    				} else
    	    					j++;
    	    			} while(!stopRequested);
    	    			offset2 += bufferInfo[1];
    	    			
	    			} else {
	    				offset2 += bufferInfo[1];
	    			}
	    			// The next buffer is scanned from its own start.
	    			j=0;
    			}
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}

		@Override
		public void run() {
			startTime = System.currentTimeMillis();
			engine.setAdapterFlag(false);

			// Enabled entries are counted first so titles can show "(k/n)".
			int count = entries.size();
			selectedCount = 0;
			for(int i=0; i<count; i++)
				if(entries.get(i).enabled)
					selectedCount ++;
			
			prefetcher.start();
			for(int i=0; i<count && !stopRequested; i++) {
				if(entries.get(i).enabled)
					searchItem(entries.get(i).category);
			}			

			// The prefetcher is stopped and joined before completion is posted.
			prefetcher.stopRequested = true;
			try {
				prefetcher.join();
			} catch (InterruptedException e) {
			}
			
			engine.setAdapterFlag(true);
			Message message = new Message();
			message.arg1 = 2;
			message.arg2 = (int)(System.currentTimeMillis()-startTime);
			fullSearchHandler.sendMessage(message);
		}
    	
    };
   
    /**
     * Double-buffered reader: records are read alternately into buffers[0] and buffers[1]. A new
     * record is read only when readyCount is 0, meaning the consumer has already taken the
     * previous buffer. That buffer is therefore not overwritten until the consumer asks for the
     * next one. The reader and consumer flip readFirst/useFirstBuffer in the same order, so the
     * two stay paired.
     */
    public class Prefetcher extends Thread {
    	long nextPos = -1;
    	public volatile boolean stopRequested = false;
    	MdxDictionary source;
    	boolean useFirstBuffer, readFirst;
    	byte[][] buffers = new byte[2][80000];
    	int[] firstRange = new int[2], secondRange = new int[2];
    	int readyCount = 0;
    	long endPos=-2;
    	
    	public void reset(MdxDictionary dict, long offset)
    	{
    		synchronized(MainActivity.this) {
    			source = dict;
        		nextPos = offset;
    			useFirstBuffer = true;
    			readFirst = true;
    			readyCount = 0;
    			endPos = source.getEntryCount();
    		}
    	}
    	
    	/**
    	 * Busy-waits until a buffer is ready. Returns null only when stopRequested is set while
    	 * waiting. rect receives the two values stored with that buffer.
    	 */
    	public byte[] nextBuffer(int[] rect) {
    		byte[] result = null;
    		// 等待预读线程填充缓冲区
    		while(readyCount<=0)
    			if(stopRequested) 
    				return result;
    		
    		synchronized(MainActivity.this) {
    			if (readFirst) {
    				result = buffers[0];
    				rect[0] = firstRange[0];
    				rect[1] = firstRange[1];
    			}
    			else
    			{
    				result = buffers[1];
    				rect[0] = secondRange[0];
    				rect[1] = secondRange[1];
    			}
    			
    			readFirst = !readFirst;
    			--readyCount;
    		}
    		
    		return result;
    	}

		@Override
		public void run() {
			while(true) {
				
				// With nothing left to read, the thread idles in 1 ms sleeps until the next reset
				// or a stop request.
				if(nextPos>=endPos || source==null) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if(stopRequested)
						break;
					else 
						continue;
				}
				
				// 缓冲区的数据已经被消耗
				if(readyCount==0) {
					synchronized(MainActivity.this) {
						if(useFirstBuffer)
							buffers[0] = source.readRecordCached(nextPos, buffers[0], firstRange);
						else
							buffers[1] = source.readRecordCached(nextPos, buffers[1], secondRange);
						useFirstBuffer = !useFirstBuffer;	
						++nextPos;
						++readyCount;
					}
				}
				
				if(stopRequested)
					break;
			}
			
		}
    	
    }

    private class FullSearchHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		  	// arg1 selects the action: 0 sets the title and maximum, 1 updates progress, 2 signals
		  	// completion with the elapsed milliseconds in arg2.
		  	switch(msg.arg1) {
		  	case 0:		// 设置进度条总量
		  		if(progressDialog!=null) {
		  			progressDialog.setMax(msg.arg2);
				    // 设置ProgressDialog 标题
				    progressDialog.setTitle((String)msg.obj);
		  		} else
		  			if(fullSearchHandler!=null) 
		  				fullSearchHandler.sendMessageDelayed(msg, 200);
		  		break;
		  	case 1:		// 显示进度条
		  		if(progressDialog!=null) {
		  			progressDialog.setProgress(msg.arg2);
		  			if(msg.what>0)
		  			{
		  				String message;
		  				message = String.format(getResources().getString(R.string.msg_search_found), msg.what);
		  				progressDialog.setMessage(message);
		  			}
		  		}
		  		break;
		  	case 2:		// 搜索完毕
		  		if(progressDialog!=null) {
		  			progressDialog.dismiss();
		  			progressDialog = null;
		  		}
		  		
		  	    // Read before fullSearchThread is cleared at the end of this case.
		  	    int foundCount = fullSearchThread.getFoundCount();	  	    
			    if(foundCount>0) {
				  engine.showSuggest(showIndex);
			      historyListView.setLayoutAnimation(listAnimation);
			      engine.setListVisible(false);
			      // autoSearch is false only for the duration of setText, so anything checking it
			      // sees this change as programmatic.
			      autoSearch = false;
			      searchInput.setText(fullSearchThread.getQuery());
			      autoSearch = true;
			      engine.setFilter(false, true, fullSearchThread.getQuery());
			      // Above 10000 ms the time is shown as whole seconds, otherwise with two
			      // decimals, e.g. 12345 gives "12" and 1500 gives "1.50".
			      String msStr = (msg.arg2>10000) ? String.format("%d", msg.arg2/1000) : String.format("%.2f", (float)msg.arg2/1000);
			      showToast(String.format(getResources().getString(R.string.msg_search_over_found), foundCount, msStr), true);
			   } else {
			      String msStr = (msg.arg2>10000) ? String.format("%d", msg.arg2/1000) : String.format("%.2f", (float)msg.arg2/1000);
			      engine.setFilter(false, false, null);
			      showToast(String.format(getResources().getString(R.string.msg_search_over), msStr), true);
			   }
			   
			   fullSearchThread = null;
		  		break;
		  	}
		  	
		  	super.handleMessage(msg);		  
		}
    	
    };
    
    private class FuzzySearchHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		  	switch(msg.arg1) {
		  	case 0:		// 设置进度条总量
		  		if(progressDialog!=null) {
		  			// The worker's current title is read directly because this message carries no
		  			// object.
		  			progressDialog.setTitle(fuzzyThread.getTitle());
		  			progressDialog.setMax(msg.arg2);
		  			progressDialog.setProgress(0);
		  		} else
		  			if(fuzzySearchHandler!=null) 
		  				fuzzySearchHandler.sendMessageDelayed(msg, 200);
		  		break;
		  	case 1:		// 显示进度条
		  		if(progressDialog!=null) {
		  			progressDialog.setProgress(msg.arg2);
		  			if(msg.what>0)
		  			{
		  				String message;
		  				message = String.format(getResources().getString(R.string.msg_search_found), msg.what);
		  				progressDialog.setMessage(message);
		  			}
		  		}
		  		break;
		  	case 2:		// 搜索完毕
		  		if(progressDialog!=null) {
		  			progressDialog.dismiss();
		  			progressDialog = null;
		  		}
		  		
		  	    int foundCount = fuzzyThread.getFoundCount();	  	    
			    if(foundCount>0) {
				  engine.showSuggest(showIndex);
			      historyListView.setLayoutAnimation(listAnimation);
			      engine.setListVisible(false);
			      autoSearch = false;
			      searchInput.setText(fuzzyThread.getQuery());
			      autoSearch = true;
			      engine.setFilter(true, false, null);
			      String msStr = (msg.arg2>10000) ? String.format("%d", msg.arg2/1000) : String.format("%.2f", (float)msg.arg2/1000);
			      showToast(String.format(getResources().getString(R.string.msg_search_over_found), foundCount, msStr), true);
			   } else {
			      String msStr = (msg.arg2>10000) ? String.format("%d", msg.arg2/1000) : String.format("%.2f", (float)msg.arg2/1000);
			      engine.setFilter(false, false, null);
			      showToast(String.format(getResources().getString(R.string.msg_search_over), msStr), true);
			   }
			   
			   fuzzyThread = null;
		  		break;
		  	}
		  	
		  	super.handleMessage(msg);
		  }
    	
    };
    
    public class MultiSearchWorker extends Thread {
    	
    	int  totalLimit, perItemLimit;
    	public volatile boolean stopRequested=false;
    	private String query=null;
    	int selectedIndex, selectedCount;
    	private boolean startsAnchored;
    	int foundCount;
    	private String []patterns;
    	private String altQueryA=null;
    	private String[] altPatternsA;
    	private boolean altAnchoredA;
    	private String altQueryB=null;
    	private String[] altPatternsB;
    	private boolean altAnchoredB;
    	
    	private String title;
		long startTime=0;
    	
    	java.util.List <cn.velvevik.lib.AppInfo> entries;
    	
    	/**
    	 * Wildcard key search over one dictionary. Up to three query forms are tried per key;
    	 * later forms are checked only when the earlier ones do not match, so a key is added at
    	 * most once.
    	 */
    	private void searchSegment(int index, boolean anchored, String query, String [] patterns, String query2, String []patterns2, String query3, String []patterns3)
    	{
    		try {
	    		MdxDictionary dict = engine.getDictManager().getDictReader(index);
	    		LongRange range = new LongRange();
	    		long offset=0;
	    		if(dict!=null) {
		    		long recordCount = dict.getKeyCount();
		    		long blocks = dict.getBlockCount();
		    		int reportedCount = 0, itemFound = 0;
		    		byte [][] anyElements;
		    		byte [][] anyElements2 = null;
		    		byte [][] anyElements3 = null;
		    		int mode;
		    		
		    		// 以“*”结尾时追加一个空模式
		    		mode = (query.endsWith("*"))?patterns.length+1:patterns.length;
		    		anyElements = new byte[mode][];
		    		for(int i=0; i<patterns.length; i++) {
		    			anyElements[i] = MdxDictionary.encodeText(patterns[i], dict.getEncoding(), true);
		    			if(anyElements[i]==null) return;
		    		}
		    		if(mode>patterns.length)
		    			anyElements[patterns.length] = new byte[0];
		    		
		    		if(patterns2!=null && query2!=null) {
		    			mode = (query2.endsWith("*"))?patterns2.length+1:patterns2.length;
		    			anyElements2 = new byte[mode][];
			    		for(int i=0; i<patterns2.length; i++) {
			    			anyElements2[i] = MdxDictionary.encodeText(patterns2[i], dict.getEncoding(), true);
			    			if(anyElements2[i]==null) return;
			    		}
			    		if(mode>patterns2.length)
			    			anyElements2[patterns2.length] = new byte[0];
		    		}
		    		
		    		if(patterns3!=null && query3!=null) {
		    			mode = (query3.endsWith("*"))?patterns3.length+1:patterns3.length;
		    			anyElements3 = new byte[mode][];
			    		for(int i=0; i<patterns3.length; i++) {
			    			anyElements3[i] = MdxDictionary.encodeText(patterns3[i], dict.getEncoding(), true);
			    			if(anyElements3[i]==null) return;
			    		}
			    		if(mode>patterns3.length)
			    			anyElements3[patterns3.length] = new byte[0];
		    		}
		    		
		    		if(selectedCount>1)
		    		{
		    			title = engine.getDictManager().getDisplayName(index, false) + "(" + selectedIndex + "/" + selectedCount +")";
		    			selectedIndex++;
		    		}
		    		else
		    			title = engine.getDictManager().getDisplayName(index, false);
		    		
		    		long interval = blocks/100;
		    		if(interval==0)interval=1;
		    		
		    		Message message = new Message();
					message.arg1 = 0;
					message.arg2 = (int)recordCount;
					fuzzySearchHandler.sendMessage(message);
					
					long block = 0;
					boolean prefixMode = false, found = false;
					int prefixCount = 1;
					// 以首字定位起始块
					if(anchored) {
						prefixMode = true;
						String start = patterns[0].substring(0, 1);
						byte[] encodedFirst = MdxDictionary.encodeText(start, dict.getEncoding(), true);
						if(encodedFirst==null) return;
						prefixCount = encodedFirst.length;
						block = dict.indexOfKey(start, encodedFirst);
						offset = dict.sumRecordSizes(block);
						if(block<0) return;
					}
			    	
			    	for (; block<blocks && !stopRequested; block++) {
			    		long record_count = dict.countEntries(block);
			    		int j;
			    		if(record_count>0) {
				    		for(j=0; j<record_count && !stopRequested; j++) {
				    			int matched = dict.compareKeyAt(j, anyElements[0], anyElements.length==1);	    				
			    				if(matched>=0) {
				    				boolean goon = true;
				    				if(anyElements.length>1) {
				    					for(int k=1; k<anyElements.length; k++) {
				    						matched = dict.findKeyPosition(j, matched, anyElements[k], anyElements.length==k+1);	
				    						if(matched<0) {
				    							goon = false;
			    								break;
				    						}
				    					}
				    				}

				    				if(goon) {
				    					String content = dict.getKeyAt(j, range);			    					
					    				if(content!=null) {
					    					System.out.println("发现一项：" + (j+offset));
					    					engine.addIndexItem(content, j+offset, index, foundCount==0);					    					
					    					itemFound ++;
					    					foundCount ++;
					    					if(totalLimit>0 && foundCount>=totalLimit) {
					    						stopRequested = true;
					    						return;
					    					} else if(perItemLimit>0 && itemFound>=perItemLimit)
					    						return;
					    				}
					    				found = true;
				    				}
			    				} else if(anyElements2!=null){
			    					int matched2 = dict.compareKeyAt(j, anyElements2[0], anyElements2.length==1);
				    				if(matched2>=0) {
				    					boolean goon = true;
				    					if(anyElements2.length>1) {
					    					for(int k=1; k<anyElements2.length; k++) {	    						
					    						matched2 = dict.findKeyPosition(j, matched2, anyElements2[k], anyElements2.length==k+1);
					    						if(matched2<0) {
					    							goon = false;
					    							break;
					    						}
					    					}
				    					}
				    					
				    					if(goon) {
					    					String content = dict.getKeyAt(j, range);
						    				if(content!=null) {
						    					engine.addIndexItem(content, j+offset, index, foundCount==0);
						    					itemFound ++;
						    					foundCount ++;
						    					if(totalLimit>0 && foundCount>=totalLimit) {
						    						stopRequested = true;
						    						return;
						    					} else if(perItemLimit>0 && itemFound>=perItemLimit)
						    						return;
						    				}						    				
					    				}
				    				}
			    				} else if(anyElements3!=null){
			    					int matched3 = dict.compareKeyAt(j, anyElements3[0], anyElements3.length==1);
				    				if(matched3>=0) {
				    					boolean goon = true;
				    					if(anyElements3.length>1) {
					    					for(int k=1; k<anyElements3.length; k++) {	    						
					    						matched3 = dict.findKeyPosition(j, matched3, anyElements3[k], anyElements3.length==k+1);
					    						if(matched3<0) {
					    							goon = false;
					    							break;
					    						}
					    					}
				    					}
				    					
				    					if(goon) {
					    					String content = dict.getKeyAt(j, range);
						    				if(content!=null) {
						    					engine.addIndexItem(content, j+offset, index, foundCount==0);
						    					itemFound ++;
						    					foundCount ++;
						    					if(totalLimit>0 && foundCount>=totalLimit) {
						    						stopRequested = true;
						    						return;
						    					} else if(perItemLimit>0 && itemFound>=perItemLimit)
						    						return;
						    				}						    				
					    				}
				    				}
			    				} else if(matched != -1000) {
			    					// In prefix mode, once a match has been seen, a later key at
			    					// or beyond -prefixCount ends the search early.
			    					if(matched<-prefixCount) {
			    						found = true;
			    					} else if(matched<=-prefixCount && found && prefixMode) {
			    						// 已越过首字相同的区段
			    						return;
			    					}
			    				}
				    		}
			    		} else
			    			j = 0;
			    		
			    		// Progress is reported about every hundredth block. arg2 is a key index,
			    		// matching the key-count maximum sent above.
			    		if(block%interval==0) {
			    			message = new Message();
			    			if(reportedCount == itemFound)
			    				message.what = 0;
			    			else
			    				message.what = foundCount;			    			
			    			message.arg1 = 1;
			    			message.arg2 = (int)(j+offset);
						    fuzzySearchHandler.sendMessage(message);
						    reportedCount = itemFound;
	    	    		}
			    	
			    		// offset advances by this block's record size to give the first key index
			    		// of the next block.
			    		offset += dict.getRecordSize((int)block);
		    		}
	    		}
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	public int getFoundCount() {
    		return foundCount;
    	}
    	/***
    	 * @param filter - 要搜索的字符串
    	 * @param selectedEntries - 要搜索的词典（LIST）
    	 * @param itemLimit - 每个词典的匹配数限制
    	 * @param allLimit - 全部词典匹配数限制
    	 */
    	public void configure(String filter, List <AppInfo> selectedEntries, int itemLimit, int allLimit)
    	{
    		// Alternative query forms are built only when MainApp.langTrans is above 0, and with
    		// the third argument true when it is above 3.
    		if(MainApp.langTrans>3) {
    			altQueryA = PlainHtmlBuilder.convert(filter, false, true);    		
    			altQueryB = StyledHtmlBuilder.convert(filter, false, true);
    		} else if(MainApp.langTrans>0) {
    			altQueryA = PlainHtmlBuilder.convert(filter, false, false);    		
    			altQueryB = StyledHtmlBuilder.convert(filter, false, false);
    		}

    		// An alternative identical to the original is dropped so the same keys are not
    		// searched twice.
    		if(filter.equals(altQueryA)) {
    			altQueryA = null;
    			altAnchoredA = false;
    		} else if(altQueryA!=null) {
	    		altPatternsA = altQueryA.split("\\*");
	    		if(altPatternsA[0].length()>0 && altPatternsA[0].charAt(0)!='?')
	    			altAnchoredA = true;
	    		else
	    			altAnchoredA = false;
    		}
    		
    		if(filter.equals(altQueryB))
    		{
    			altQueryB = null;
    			altAnchoredB = false;
    		} else if (altQueryB!=null) {
	    		altPatternsB = altQueryB.split("\\*");
	    		if(altPatternsB[0].length()>0 && altPatternsB[0].charAt(0)!='?')
	    			altAnchoredB = true;
	    		else
	    			altAnchoredB = false;
    		}
    		
    		query = filter;
    		patterns = query.split("\\*");
    		// A pattern is anchored only when its first segment is non-empty and does not begin
    		// with '?'.
    		if(patterns[0].length()>0 && patterns[0].charAt(0)!='?')
    			startsAnchored = true;
    		else
    			startsAnchored = false;

    		entries = selectedEntries;
    		foundCount=0;
    		selectedIndex=1;
    		stopRequested=false;
    		perItemLimit = itemLimit;
    		totalLimit = allLimit;
    	}
    	
    	public String getQuery() {
    		return query;
    	}
    	
    	public String getTitle() {
    		return title;
    	}

		@Override
		public void run() {
			engine.setAdapterFlag(false);
			startTime = System.currentTimeMillis();

			int count = entries.size();
			selectedCount = 0;
			for(int i=0; i<count; i++)
				if(entries.get(i).enabled)
					selectedCount ++;
			
			for(int i=0; i<count && !stopRequested; i++) {
				if(entries.get(i).enabled) {
					// Anchored forms each need their own starting block, so they run as separate
					// passes. Unanchored forms share a single pass.
					if(startsAnchored) {
						searchSegment(entries.get(i).category, startsAnchored, query, patterns, null, null, null, null);
						if(altQueryA!=null)
							searchSegment(entries.get(i).category, altAnchoredA, altQueryA, altPatternsA, null, null, null, null);
						if(altQueryB!=null)
							searchSegment(entries.get(i).category, altAnchoredB, altQueryB, altPatternsB, null, null, null, null);
					} else {
						searchSegment(entries.get(i).category, startsAnchored, query, patterns, altQueryA, altPatternsA, altQueryB, altPatternsB);
					}
				}
			}
			
			engine.setAdapterFlag(true);
			Message message = new Message();
			message.arg1 = 2;
			message.arg2 = (int)(System.currentTimeMillis()-startTime);
			fuzzySearchHandler.sendMessage(message);
		}
    	
    };



}
