package cn.velvevik.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.AppInfo;
import java.util.List;

public class MainActivity extends ActionBarActivity {

    private int viewMode = 0;
    private MainActivity.AutoNextHandler autoNextHandler = null;
    private View autoNextView = null;
    public DictEngine engine = null;
    boolean ready = false;

    private boolean searchOne = false;
    private boolean confirmExit = false;
    private boolean searchEnabled;
    private ImageButton buttonFavorite;
    private ImageButton buttonMenu;
    private ImageButton addFavoriteButton;
    private ImageButton backButton2;
    private ImageButton autoNextButton;
    private boolean toolbar2Button0;
    private boolean toolbar2Button1;
    private boolean toolbar2Button3;
    private boolean toolbar2Button7;
    Animation fadeOutAnimation;
    LayoutAnimationController layoutAnimation;

    public static class ItemAdapter extends BaseAdapter
    {
        // 这两种模式不绘制颜色框；MODE_CHECKABLE 为单选列表
        public static int MODE_COLORED = 3;
        public static int MODE_CHECKABLE = 4;

        // 当前行的控件缓存
        ViewHolder holder = null;
        // LayoutInflater负责把布局文件转换成View对象
        private LayoutInflater inflater;
        // 要显示的文字信息列表
        private List<AppInfo> items;
        // 当前使用的模式
        private int mode;
        // 选择项的顺序
        private int selectedIndex;

        // 程序通过构造器将上下文、文字列表信息传进来
        public ItemAdapter(Context context, List<AppInfo> items, int mode, int selectedIndex)
        {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.mode = mode;
            this.selectedIndex = selectedIndex;
        }

        // 获得需要进行布局配置的数量
        @Override
        public int getCount()
        {
            return items.size();
        }

        // 每一行对应的内容
        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        // 每一行对应的ID
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /*
         * 重写getView方法来绘制每一项
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // 缓存对象为空，通过inflate设置convertView
            if (convertView == null)
            {
                // 首次启动，创建了新的ViewHolder
                holder = new ViewHolder();

                // The layout is chosen only when a row is first inflated, and recycled rows are
                // reused as they are. This works only because mode is fixed per adapter instance.
                if (mode == 1 || mode == MODE_CHECKABLE)
                {
                    convertView = inflater.inflate(R.layout.item_dialog_single_list, null);
                    holder.checkedText = (CheckedTextView) convertView
                            .findViewById(android.R.id.text1);
                }
                else if (mode == 2)
                {
                    convertView = inflater.inflate(R.layout.item_dialog_multiple_list, null);
                    holder.checkedText = (CheckedTextView) convertView
                            .findViewById(android.R.id.text1);
                }
                else
                {
                    convertView = inflater.inflate(R.layout.item_dialog_single_list1, null);
                    holder.text = (TextView) convertView.findViewById(android.R.id.text1);
                }

                holder.colorView = (ImageView) convertView.findViewById(R.id.item_color_view);

                // 把布局设置给缓存
                convertView.setTag(holder);
            }
            else
            {
                // 首次之后就进入这个拿出来的缓存，就不需要再定义了
                holder = (ViewHolder) convertView.getTag();
            }

            AppInfo item = items.get(position);

            // 设置文字
            if (mode == 1 || mode == ItemAdapter.MODE_CHECKABLE)
            {
                holder.checkedText.setText(item.label);
                // Only the row at selectedIndex is checked. An index outside the list, such as -1,
                // leaves every row unchecked.
                holder.checkedText.setChecked(position == selectedIndex);
            }
            else if (mode == 2)
            {
                holder.checkedText.setText(item.label);
                // In multiple-choice mode, each row's check state comes from the item's own
                // enabled flag.
                holder.checkedText.setChecked(item.enabled);
            }
            else
                holder.text.setText(item.label);

            if (mode != ItemAdapter.MODE_COLORED && mode != ItemAdapter.MODE_CHECKABLE)
            {
                // 设置颜色
                GradientDrawable drawable = new GradientDrawable();
                // versionCode carries the ARGB colour used for the border.
                drawable.setStroke(2, items.get(position).versionCode);
                drawable.setCornerRadius(5);
                // This keeps the RGB bits and masks the alpha, so the fill is translucent. For
                // example, 0xFF3366CC becomes 0x603366CC before blending.
                int color = items.get(position).versionCode&0x60ffffff;
                if (!MainApp.colorfulTitle && MainApp.showBorder)
                    color = DictManageFragment.blendColors(color, Color.BLACK);
                else
                    color = DictManageFragment.blendColors(color, 0xff565656);
                drawable.setColor(color);
                holder.colorView.setBackgroundDrawable(drawable);
            }
            // The icon is set in every mode, so all three row layouts must contain
            // item_color_view.
            holder.colorView.setImageDrawable(items.get(position).icon);
            return convertView;
        }

        // 装载控件的对象,放在一个帮助类中
        public final class ViewHolder
        {
            public ImageView colorView;
            public CheckedTextView checkedText;
            public TextView text;
        }
    }

    public class MenuHandler extends Handler
    {
        // 覆盖处理消息的方法handleMessage
        @Override
        public void handleMessage(Message msg)
        {
            // Menu commands are dispatched on arg1, not on what. Unknown ids are ignored.
            switch (msg.arg1)
            {
                case R.id.menu1:
                    showSearch();
                    break;

                case R.id.menu2:
                    startCountdown(false);
                    break;

                case R.id.menu4:
                    openDictManage(false, 0);
                    break;

                case R.id.menu3:
                    startCountdown(true);
                    break;

                case R.id.menu5:
                    openSetup();
                    break;

                case R.id.menu_about:
                    showAboutDialog();
                    break;

                case R.id.menu6:
                    showThemeDialog();
                    break;

                case R.id.menu7:
                    toggleColorMenu();
                    break;

                case R.id.menu9:
                    showCustomToolbarDialog();
                    break;

                case R.id.menu8:
                    showOrientationDialog();
                    break;

                case R.id.menu10:
                    showMiniSetupDialog();
                    break;

                case R.id.menu11:
                    // The view switches to mode 1 only when showAbout reports success.
                    if (engine.showAbout(searchOne))
                        switchMode(1);
                    break;

                case R.id.menu12:
                    showBackupRestoreDialog(true);
                    break;

                case R.id.menu13:
                    showBackupRestoreDialog(false);
                    break;

                case R.id.menu_exit:
                    // 需要确认时先显示退出对话框
                    if (confirmExit)
                        showExitDialog();
                    else
                        exitApp();
                    break;
            }
        }
    }

    // 来电时暂停自动翻词并停止发音，通话结束后继续自动翻词
    class CallStateListener extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            // Call events are ignored until ready is set.
            if (ready)
            {
                switch (state)
                {
                    // 在通话结束时重新启动自动翻词
                    case TelephonyManager.CALL_STATE_IDLE:
                        // Sending arg1 = 1 restarts the auto-advance cycle. It waits for any
                        // playback to finish before timing again.
                        if (autoNextHandler != null)
                        {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = 1;
                            autoNextHandler.sendMessage(msg);
                        }
                        break;
                    // 来电时停止自动翻词
                    case TelephonyManager.CALL_STATE_RINGING:
                        // Every auto-advance message uses what = 0, so this removal pauses the
                        // cycle completely. Off-hook falls to default and keeps it paused until
                        // idle is reported.
                        if (autoNextHandler != null)
                            autoNextHandler.removeMessages(0);
                        engine.stopAll();
                        break;
                    default:
                        break;
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    public class AutoNextHandler extends Handler
    {
        public int timeoutMs = 5000;
        public int currentIndex = 0;
        public int tickCount = 0;
        private int elapsedMs = 0;
        ProgressBar progressBar = null;

        @Override
        public void handleMessage(Message msg)
        {
            // Any message that arrives outside mode 1 tears the handler down. Later messages are
            // dropped because removeMessages(0) covers them all.
            if (viewMode != 1)
            {
                // 退出翻词状态时，停止自动翻词并解除handler
                setAutoNextVisible(false);
                autoNextHandler.removeMessages(0);
                autoNextHandler = null;
                autoNextButton.setImageResource(R.drawable.button_auto_next);
                return;
            }

            switch (msg.arg1)
            {
                case 1:
                    // 正在发音时稍后再检查
                    if (engine.hasPlayback())
                    {
                        Message msg1 = new Message();
                        msg1.what = 0;
                        msg1.arg1 = 1;
                        autoNextHandler.sendMessageDelayed(msg1, 200);
                        return;
                    }
                    // fall through
                case 2:
                    if (autoNextView != null)
                    {
                        progressBar = (ProgressBar) autoNextView
                                .findViewById(R.id.progressBar1);
                    }
                    // The timer restarts from zero. The arg1 = 4 message fires after timeoutMs,
                    // independent of the progress ticks.
                    elapsedMs = 0;
                    Message msg2 = new Message();
                    msg2.what = 0;
                    msg2.arg1 = 4;

                    autoNextHandler.sendMessageDelayed(msg2, timeoutMs);
                    break;

                case 3:
                    break;

                case 4:
                    tickCount++;
                    // Each handler allows at most 50 advances. The 51st timeout shows
                    // msg_free_limited and stops the cycle.
                    if (tickCount > 50)
                    {
                        showToast(getResources().getString(R.string.msg_free_limited), true);
                        setAutoNextVisible(false);
                        autoNextHandler.removeMessages(0);
                        autoNextHandler = null;
                        autoNextButton.setImageResource(R.drawable.button_auto_next);
                        return;
                    }
                    if (progressBar != null)
                        progressBar.setProgress(0);
                    // 翻转到下一条词
                    if (!nextKeyword(currentIndex - 1))
                    {
                        canNavigate(currentIndex - 1);
                    }
                    // Pending progress ticks are dropped here so that only one tick chain runs for
                    // the next word.
                    autoNextHandler.removeMessages(0);
                    Message msg3 = new Message();
                    msg3.what = 0;
                    msg3.arg1 = 1;

                    // The next cycle starts through arg1 = 1, so it waits for the new word's
                    // playback first.
                    autoNextHandler.sendMessageDelayed(msg3, 200);
                    return;

                default:
                    return;
            }

            // 更新进度条
            if (progressBar != null && !engine.hasPlayback())
            {
                elapsedMs += 200;
                if (elapsedMs <= timeoutMs)
                {
                    // Each tick adds 200 ms. With timeoutMs = 5000, the bar gains 4 per tick and
                    // reaches 100 after 25 ticks, and then ticking stops.
                    int value = elapsedMs * 100 / timeoutMs;
                    progressBar.setProgress(value);
                    if (value < 100)
                    {
                        Message msg4 = new Message();
                        msg4.what = 0;
                        msg4.arg1 = 3;

                        autoNextHandler.sendMessageDelayed(msg4, 200);
                    }
                }
            }
        }
    }

    /*
     * CountdownThread - 倒数计时线程，每秒通知一次，未取消时发出结束消息。
     */
    public class CountdownThread extends Thread
    {
        public volatile boolean cancelled = false;
        private int baseValue = -1;
        private int tick = 1;

        public void restart(int value)
        {
            // Resetting tick while the thread runs gives the countdown another three seconds.
            baseValue = value;
            tick = 1;
        }

        @Override
        public void run()
        {
            // arg1 = 0 marks the start, arg1 = 1 carries ticks 1 to 3, and arg1 = 2 marks the end.
            Message msg = new Message();
            msg.arg1 = 0;
            actionHandler.sendMessage(msg);

            // 倒数3秒
            while (tick < 4 && !cancelled)
            {
                try
                {
                    // An interrupt only cuts this sleep short. The loop continues until it is
                    // cancelled or tick reaches 4.
                    sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                Message msg1 = new Message();
                msg1.arg1 = 1;
                msg1.arg2 = tick;
                // A cancel that lands during the sleep still sends this tick. It then suppresses
                // only the final message.
                actionHandler.sendMessage(msg1);
                tick++;
            }

            if (!cancelled)
            {
                Message msg2 = new Message();
                msg2.arg1 = 2;
                // tick is 4 here. For example, restart(10) yields 14, and the untouched default of
                // -1 yields 3.
                msg2.arg2 = baseValue + tick;
                actionHandler.sendMessage(msg2);
            }
        }
    }

}
