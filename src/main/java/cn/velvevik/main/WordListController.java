/*
 * Drives a ListView of stored keywords (history or favorites) backed by a database Cursor, and
 * offers sorting, a per-item menu, multi-select with bulk delete or favorite, import/export and
 * stepping to the previous or next word. setData must run first, since it supplies the store and
 * builds the KeywordAdapter that most other methods use. Every change to the store is followed by
 * a fresh query whose cursor replaces the old one, which is closed first, and is handed to the
 * adapter through swapCursor. The inner adapter shares the outer checked array, checkedCount and
 * countListener, so selection state lives in one place for both classes.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.SearchHistoryStore;
import cn.velvevik.lib.ColorTheme;
import cn.velvevik.lib.OnItemSelectListener;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Every reload after an edit queries with null text, so any filter given to setData is dropped
 * once a word is edited, deleted or re-sorted.
 */
public class WordListController {
        private ListView listView;
        private Context context;
        private MainActivity activity;
        private SearchHistoryStore db=null;
        private Cursor cursor=null;
        private KeywordAdapter adapter=null;
        /**
         * Sort column code passed to queryKeywords; 1 is the default that resetSort restores.
         */
        private int sortMode=1;	
        private boolean sortDesc=false;
        /**
         * Row of the last successful getKeyword lookup; openPrevious and openNext step from it.
         */
        private int selectedPosition=0;
        /**
         * Cursor the last word was opened from; previous/next navigation walks this cursor, not
         * the current one.
         */
        private Cursor lastCursor=null;
        private boolean multiChoice=false;
        /**
         * One flag per row, sized to the row count when multi mode starts or the cursor is swapped
         * in multi mode.
         */
        private boolean[] checked=null;
        private int checkedCount=0;
        private boolean favorites=false;
        private boolean fuzzy=true;
        /**
         * Told the new checked count after each toggle or select-all; set through the adapter's
         * setMultiMode.
         */
        private OnItemSelectListener countListener=null;
        
        public WordListController(MainActivity a,Context c,ListView lv,boolean fav){
                listView=lv;
                context=c;
                activity=a;
                favorites=fav;
                
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
                        {
                                // In multi mode a long press is swallowed so it does not open the
                                // menu while the user is selecting.
                                if(!multiChoice){
                                        String keyword=getKeyword(cursor,position);
                                        showItemMenu(keyword);
                                }
                                return true;
                        }						
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v,int position, long id)
                        {
                                // Only rows inflated from item_check carry the checkbox, so a
                                // click on any other view does nothing.
                                CheckBox checkBox=(CheckBox)v.findViewById(R.id.checkbox);
                                if(checkBox!=null){
                                        if(!multiChoice){
                                                openKeyword(cursor,position,activity.getAutoSoundRepeats());
                                                lastCursor=cursor;
                                        }
                                        else{
                                                // The guard protects against a click on a row added
                                                // after the checked array was sized.
                                                if(position<checked.length){
                                                        boolean b=!checkBox.isChecked();
                                                        checkBox.setChecked(b);
                                                        if(b)
                                                                checkedCount++;
                                                        else
                                                                checkedCount--;
                                                        checked[position]=b;
                                                        if(countListener!=null)
                                                                countListener.onSelected(checkedCount);
                                                }
                                        }
                                }
                        }						
                });
        }
        
        /**
         * Returns null for a null or closed cursor (lastCursor is closed once the list is re-sorted
         * or reloaded) or a position outside [0, count). Only a successful
         * lookup moves the cursor and records selectedPosition, so stepping past either end leaves
         * the selection where it was.
         */
        private String getKeyword(Cursor c,int position){
                String keyword=null;
                if(c!=null&&!c.isClosed()){
                        if(position<c.getCount()&&position>=0){
                                c.moveToPosition(position);
                                selectedPosition=position;
                                keyword=c.getString(c.getColumnIndex("keyword"));
                        }						
                }
                return keyword;
        }
        
        /**
         * Puts the word in the search box and runs the search; index is passed on unchanged to
         * startSearch.
         */
        private void searchKeyword(final String keyword,int index){				
                activity.searchInput.setText(keyword);
                if(activity.startSearch(false,index)){
                        if(favorites){
                                // In the favorites list a successful search adds 1 to the word's
                                // sum when fuzzy is on and 0 otherwise, and the favorites view is
                                // marked for refresh only if the store reports a change.
                                if(db.updateSum(keyword,fuzzy?1:0,false))
                                        activity.markFavoritesDirty();								
                        }
                }
                else{
                        String msg=context.getResources().getString(R.string.msg_keyword_not_found);
                        activity.showToast(msg+keyword,false);
                }
        }
        
        /**
         * Returns true once a keyword is found and the engine check passes, even if the search
         * itself then finds nothing and shows the not-found toast.
         */
        private boolean openKeyword(Cursor c,int position,int index){
                boolean ok=false;
                String keyword=getKeyword(c,position);
                // Nothing is searched unless byteAt(112) on the dictionary engine returns 3.
                if(keyword!=null&&MainApp.dictEngine.byteAt(112)==3){					
                        searchKeyword(keyword,index);
                        ok=true;
                }				
                return ok;
        }				
        
        private void showAddCountDialog(final String keyword){
                Resources r=context.getResources();
                String[] a=r.getStringArray(R.array.keyword_addcount_menu);			
                ArrayAdapter<String> adapter=new ArrayAdapter<String>(context,android.R.layout.select_dialog_item,a);
                AlertDialog.Builder b=new AlertDialog.Builder(context);
                b.setTitle(R.string.dialog_addcount_title);
                b.setSingleChoiceItems(adapter,-1,new DialogInterface.OnClickListener()
                {
                        @Override
                        public void onClick(DialogInterface d,int which)
                        {
                                // Menu positions 0 to 5 map to 1, 2, 5, 10, 50 and 100; for
                                // example choosing position 3 adds 10 to the word's sum. Any other
                                // position leaves count at 0, so the dialog just closes.
                                int count=0;
                                switch(which){
                                        case 0:
                                                count=1;
                                                break;
                                        case 1:
                                                count=2;
                                                break;
                                        case 2:
                                                count=5;
                                                break;
                                        case 3:
                                                count=10;
                                                break;
                                        case 4:
                                                count=50;
                                                break;
                                        case 5:
                                                count=100;
                                                break;																		
                                }

                                // The list is re-queried so the new sum shows and the sort order
                                // by sum stays right.
                                if(count>0){
                                        db.updateSum(keyword,count,false);
                                        if(cursor!=null)
                                                cursor.close();
                                        cursor=db.queryKeywords(null,sortMode,false,sortDesc);
                                        WordListController.this.adapter.swapCursor(cursor);
                                }
                                d.dismiss();
                        }
                });
                b.show();						
        }
        
        private void showItemMenu(final String keyword){
                Resources r=context.getResources();
                String[] a=r.getStringArray(R.array.keyword_list_menu);			
                ArrayAdapter<String> adapter=new ArrayAdapter<String>(context,R.layout.item_dialog_select,a);
                AlertDialog.Builder b=new AlertDialog.Builder(context);
                b.setTitle(keyword);
                b.setSingleChoiceItems(adapter,-1,new DialogInterface.OnClickListener()
                {
                        @Override
                        public void onClick(DialogInterface d,int which)
                        {
                                // Items are, in order: search the word, delete it, lower its sum
                                // by 1, and open the add-count dialog. Only the search records
                                // lastCursor, so previous/next walk the list the word was opened
                                // from.
                                switch(which){
                                        case 0:
                                                searchKeyword(keyword,activity.getAutoSoundRepeats());
                                                lastCursor=cursor;
                                                break;
                                        case 1:
                                                db.removeKeyword(keyword);
                                                if(cursor!=null)
                                                        cursor.close();
                                                cursor=db.queryKeywords(null,sortMode,false,sortDesc);
                                                WordListController.this.adapter.swapCursor(cursor);
                                                break;
                                        case 2:
                                                db.updateSum(keyword,-1,false);
                                                if(cursor!=null)
                                                        cursor.close();
                                                cursor=db.queryKeywords(null,sortMode,false,sortDesc);
                                                WordListController.this.adapter.swapCursor(cursor);
                                                break;	
                                        case 3:
                                                showAddCountDialog(keyword);
                                                break;
                                }
                                d.dismiss();
                        }
                });
                b.show();
        }
                                
        /**
         * Adds each checked word to the engine's favorites, then leaves multi mode. The order
         * matters, because setMultiMode replaces the checked array and would lose the selection.
         */
        public void addCheckedToFavorites(){
                adapter.addCheckedWordsToFavorites(db);
                adapter.setMultiMode(false,null);
                adapter.notifyDataSetChanged();
        }
        
        /**
         * Replaces the store and reloads the list for the given filter text. The fuzzy query flag
         * is true only for non-empty text, so null or "" lists every word in the current sort.
         */
        public void setData(SearchHistoryStore store,Typeface tf,int theme,String text,boolean fav){
                db=store;
                favorites=fav;
                if(cursor!=null)
                        cursor.close();
                cursor=db.queryKeywords(text,sortMode,text==null||text.equals("")?false:true,sortDesc);
                // A new adapter is built whenever the query returned a cursor or the theme
                // changed; a null cursor with an unchanged theme keeps the old adapter and the
                // rows it already shows.
                if(cursor!=null||adapter.getTheme()!=theme){
                        adapter=new KeywordAdapter(context,cursor,tf,theme);
                        listView.setAdapter(adapter);
                }								
        }
        
        public void setFuzzy(boolean b){
                fuzzy=b;
        }
        
        /**
         * The adapter resets the selection to all-unchecked each time this is called, whether
         * multi mode is turned on or off.
         */
        public void setMultiChoice(boolean multi,OnItemSelectListener listener){
                multiChoice=multi;				
                adapter.setMultiMode(multi,listener);
                adapter.notifyDataSetChanged();
        }
        
        /**
         * Steps one row up in lastCursor; at row 0 the lookup fails and false is returned without
         * moving.
         */
        public boolean openPrevious(int index){
                return openKeyword(lastCursor,selectedPosition-1,index);
        }
        
        public boolean exportToFile(String filename){
                return db.exportToFile(filename);
        }
        
        public void selectAll(){
                adapter.selectAllChecked(db);
                adapter.notifyDataSetChanged();
        }		
        
        public boolean importFromFile(String filename){
                return db.importFromFile(filename);
        }
        
        /**
         * Steps one row down in lastCursor; past the last row nothing opens and false is returned.
         */
        public boolean openNext(int index){
                return openKeyword(lastCursor,selectedPosition+1,index);
        }
        
        /**
         * Removes the checked words, leaves the adapter's multi mode and reloads the list; the
         * re-query must come after the deletions so the list shows their result.
         */
        public void deleteChecked(){
                adapter.deleteCheckedWords(db);
                adapter.setMultiMode(false,null);	
                if(cursor!=null)
                        cursor.close();
                cursor=db.queryKeywords(null,sortMode,false,sortDesc);
                adapter.swapCursor(cursor);					
        }
        
        /**
         * Opens row 0 of lastCursor, which fails with false before any word has been opened.
         */
        public boolean openFirst(int index){
                return openKeyword(lastCursor,0,index);
        }
        
        public void resetSort(){
                sortMode=1;
                sortDesc=false;
        }
        
        /**
         * Choosing the current mode again flips the direction; choosing another mode starts it
         * ascending. For example, with mode 1 ascending, setSortMode(1) gives mode 1 descending,
         * then setSortMode(2) gives mode 2 ascending.
         */
        public void setSortMode(int mode){
                if(this.sortMode==mode){
                        sortDesc=!sortDesc;
                }
                else{
                        sortDesc=false;
                        this.sortMode=mode;
                }				
                if(cursor!=null)
                        cursor.close();
                cursor=db.queryKeywords(null,mode,false,sortDesc);
                adapter.swapCursor(cursor);
        }
        
        public int getSortMode(){
                return sortMode;
        }
        
        public void setTheme(int theme){
                adapter.setTheme(theme);
                adapter.notifyDataSetChanged(); 
        }
        
        /**
         * Scrolls the list to the row last opened or last stepped to.
         */
        public void scrollToSelected(){
                listView.setSelection(selectedPosition);
        }
        
        public int getCount(){
                return adapter.getCount();
        }
                
        /**
         * Maps cursor rows to item_check views, showing the keyword, a formatted time and either
         * the sum or a checkbox depending on multi mode.
         */
        public class KeywordAdapter extends BaseAdapter
        {
                /**
                 * Separate from the outer cursor field; the outer class keeps the two in step by
                 * calling swapCursor after every query.
                 */
                private Cursor cursor=null;
                private LayoutInflater inflater;
                private boolean multiMode=false;
                private int theme;
                private Typeface typeface;

                public KeywordAdapter(Context context,Cursor cursor,Typeface tf,int theme)
                {
                        inflater=LayoutInflater.from(context);
                        this.cursor=cursor;
                        this.theme=theme;
                        typeface=tf;
                }

                public int getTheme(){
                        return theme;
                }

                public void setTheme(int theme){
                        this.theme=theme;
                }
                
                /**
                 * Does not close the old cursor; callers close it before querying.
                 */
                public void swapCursor(Cursor c){
                        cursor=c;
                        notifyDataSetChanged();
                        // In multi mode the row positions may have changed, so the old selection
                        // is discarded and the array is resized to the new count.
                        if(multiMode){
                                checkedCount=0;
                                checked=new boolean[getCount()];
                        }
                }

                /**
                 * Reads each checked row's keyword through the current cursor and adds it to the
                 * engine's favorites with a count of 1; rows the cursor can no longer reach give
                 * null and are skipped.
                 */
                public void addCheckedWordsToFavorites(SearchHistoryStore db)
                {
                        for(int i=checked.length-1;i>=0;i--){
                                if(checked[i]){
                                        String s=(String)getItem(i);
                                        if(s!=null)
                                                MainApp.getDictEngine().addToFavorites(s,1);
                                }
                        }
                }

                /**
                 * Always starts with nothing checked and a checked array sized to the current row
                 * count, 0 when there is no cursor.
                 */
                public void setMultiMode(boolean b,OnItemSelectListener listener){
                        multiMode=b;
                        countListener=listener;
                        checkedCount=0;
                        checked=new boolean[getCount()];
                }

                /**
                 * Toggles between all and none: if every row is checked all are cleared, otherwise
                 * all are checked. With 5 rows and 3 checked, one call checks all 5 (count 5), and
                 * a second call clears them (count 0).
                 */
                public void selectAllChecked(SearchHistoryStore db)
                {
                        int aLen=checked.length;
                        boolean b;
                        if(checkedCount==aLen){
                                checkedCount=0;
                                b=false;
                        }
                        else{
                                checkedCount=aLen;
                                b=true;
                        }							
                        for(int i=0;i<aLen;i++){
                                checked[i]=b;
                        }
                        if(countListener!=null)
                                countListener.onSelected(checkedCount);									
                }						

                /**
                 * Walks from the last index to the first and removes each checked keyword from the
                 * store; the list itself is reloaded afterwards by deleteChecked.
                 */
                public void deleteCheckedWords(SearchHistoryStore db)
                {
                        for(int i=checked.length-1;i>=0;i--){
                                if(checked[i]){
                                        String s=(String)getItem(i);
                                        if(s!=null)
                                                db.removeKeyword(s);
                                }
                        }	
                }

                @Override
                public int getCount(){
                        return cursor==null?0:cursor.getCount();
                }

                /**
                 * Returns the keyword string for the row, or null when there is no cursor or the
                 * position cannot be reached.
                 */
                @Override
                public Object getItem(int position){
                        Object item=null;
                        if(cursor!=null){
                                if(cursor.moveToPosition(position)){
                                        item=cursor.getString(cursor.getColumnIndex("keyword"));
                                }
                        }
                        return item;
                }

                @Override
                public long getItemId(int position){
                        return position;
                }

                /**
                 * Reuses a recycled view through its ViewHolder, and restyles it only when its
                 * theme differs from the adapter's.
                 */
                @Override
                public View getView(int position,View convertView,ViewGroup parent)
                {
                        ViewHolder holder;
                        if(convertView==null){
                                convertView=inflater.inflate(R.layout.item_check,null);
                                holder=new ViewHolder();
                                holder.titleView=(TextView)convertView.findViewById(R.id.title);												
                                holder.dictView=(TextView)convertView.findViewById(R.id.dictname);
                                holder.countView=(TextView)convertView.findViewById(R.id.count);
                                holder.checkBox=(CheckBox)convertView.findViewById(R.id.checkbox);
                                if(typeface!=null){
                                        holder.titleView.setTypeface(typeface);
                                }
                                convertView.setTag(holder);
                        }
                        else{
                                holder=(ViewHolder)convertView.getTag();
                        }							

                        if(cursor!=null){
                                if(cursor.moveToPosition(position)){
                                        // A fresh holder starts with theme 1, so new rows are
                                        // restyled only for other themes; a theme index at or past
                                        // the themeList size leaves the row unstyled.
                                        if(holder.theme!=theme){
                                                if(theme<MainApp.themeList.size()){
                                                        ColorTheme ct=MainApp.themeList.get(theme);
                                                        holder.theme=theme;
                                                        convertView.setBackgroundResource(ct.backgroundRes);
                                                        holder.titleView.setTextColor(ct.titleColor);
                                                        holder.dictView.setTextColor(ct.infoColor);
                                                        holder.countView.setBackgroundDrawable(ct.countBackground);
                                                        holder.countView.setTextColor(ct.countColor);
                                                }
                                        }
                                        // The checkbox and the sum badge share the row: multi mode
                                        // shows only the checkbox, normal mode only the sum.
                                        holder.checkBox.setVisibility(multiMode?View.VISIBLE:View.GONE);
                                        holder.countView.setVisibility(multiMode?View.GONE:View.VISIBLE);
                                        String keyword=cursor.getString(cursor.getColumnIndex("keyword"));
                                        int count=cursor.getInt(cursor.getColumnIndex("sum"));
                                        // The time column holds seconds and is scaled by 1000 to
                                        // milliseconds for Date; for example 60 becomes 60000 ms
                                        // after the epoch.
                                        long time=cursor.getInt(cursor.getColumnIndex("time"));
                                        holder.titleView.setText(keyword);
                                        if(multiMode){
                                                if(position<checked.length){
                                                        holder.checkBox.setChecked(checked[position]);
                                                }
                                        }
                                        else{
                                                // Pads to at least two digits: 7 shows as "07",
                                                // while 123 stays "123".
                                                String s=String.format("%02d",count);
                                                holder.countView.setText(s);
                                        }
                                        Date d=new Date(1000*time);
                                        String timeStr=new java.text.SimpleDateFormat("yyyy-MM-dd  HH:mm:ss ").format(d);
                                        holder.dictView.setText(timeStr);
                                }
                                else{
                                        // When the row cannot be reached, null is returned instead
                                        // of a view.
                                        convertView=null;
                                }
                        }
                        else{
                                convertView=null;
                        }
                        return convertView;
                }					

                public final class ViewHolder
                {
                        public TextView titleView;
                        public TextView dictView;
                        public TextView countView;
                        public CheckBox checkBox;
                        /**
                         * Starts at 1, so a new row whose adapter theme is also 1 keeps the colors
                         * from its layout.
                         */
                        public int theme=1;
                }
        } 		

        /**
         * Asks for confirmation before clearing the history or favorites store; the title follows
         * the favorites flag, and the "no" button just closes the dialog.
         */
        public void showClearDialog(){
                AlertDialog.Builder b=new AlertDialog.Builder(context);
                int titleId=favorites?R.string.favorites_title:R.string.history_title;
                b.setTitle(titleId);
                b.setMessage(R.string.dialog_msg_clear);
                b.setPositiveButton(R.string.dialog_button_yes,new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface d,int which){
                                        // The adapter is emptied before the store is cleared, so
                                        // the list no longer reads from the old rows.
                                        adapter.swapCursor(null);
                                        db.clearAll();
                                }
                        });
                b.setNegativeButton(R.string.dialog_button_no,new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface d,int which){
                                }
                        });
                b.show();
        }
}
