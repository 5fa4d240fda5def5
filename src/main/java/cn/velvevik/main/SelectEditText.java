/*
 * An EditText that copies its selection into another field. On every selection change it puts the
 * selected text, or the word around the caret when nothing is selected, into the EditText given to
 * setSearchEditText. Word boundaries depend on the character at the caret: below 0x80, inside
 * 0x4e00–0x9fa5, or neither. isDelimiter ends a word in all three cases.
 */
package cn.velvevik.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

public class SelectEditText extends EditText {
    private EditText searchEditText = null;

    public SelectEditText(Context context) {
        super(context);

        initView();
    }

    public SelectEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public SelectEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    /**
     * Returns null for empty text, for an offset outside 0..length-1 (so a caret after the last
     * character gives null), or when no character lies between the two bounds. For "hello world",
     * offset 7 ('o') finds the space at 5 on the left and the text end on the right, giving
     * "world". Offset 5, the space itself, scans left with no stop and ends at the space, so it
     * gives "hello".
     */
    private String wordAtOffset(int offset) {
        String text = getText().toString();
        String word = null;
        int lastIndex = text.length() - 1;

        if (lastIndex < 0)
            return word;
        if (offset > lastIndex || offset < 0)
            return word;

        boolean latinLanguage = false;
        boolean cjkLanguage = false;
        if (text.charAt(offset) < 0x80)
            latinLanguage = true;
        else if (text.charAt(offset) >= 0x4e00 && text.charAt(offset) <= 0x9fa5)
            cjkLanguage = true;

        int wordBegin = 0;
        int i = offset - 1;
        while (i >= 0) {
            // In ASCII mode a non-ASCII character also ends the word, so a Latin word stops where
            // other scripts begin.
            if ((latinLanguage && (text.charAt(i) > 0x80)) || isDelimiter(text.charAt(i))) {
                wordBegin = i + 1;
                break;
            }
            // In range mode, any character outside 0x4e00–0x9fa5 ends the word, so a whole run of
            // in-range characters is returned. In the third mode it is an in-range character that
            // ends the word.
            if (cjkLanguage) {
                if (text.charAt(i) < 0x4e00 || text.charAt(i) > 0x9fa5) {
                    wordBegin = i + 1;
                    break;
                }
            }
            else if (!latinLanguage && !cjkLanguage) {
                if (text.charAt(i) >= 0x4e00 && text.charAt(i) <= 0x9fa5) {
                    wordBegin = i + 1;
                    break;
                }
            }
            --i;
        }

        // Starts one past the last index, so a scan that reaches the end of the text keeps the
        // word up to the end.
        int wordEnd = lastIndex + 1;
        i = offset;
        while (i <= lastIndex) {
            if ((latinLanguage && (text.charAt(i) > 0x80)) || isDelimiter(text.charAt(i))) {
                wordEnd = i;
                break;
            }
            if (cjkLanguage) {
                if (text.charAt(i) < 0x4e00 || text.charAt(i) > 0x9fa5) {
                    wordEnd = i;
                    break;
                }
            }
            else if (!latinLanguage && !cjkLanguage) {
                if (text.charAt(i) >= 0x4e00 && text.charAt(i) <= 0x9fa5) {
                    wordEnd = i;
                    break;
                }
            }
            ++i;
        }

        if (wordBegin < wordEnd)
            word = text.substring(wordBegin, wordEnd);

        return word;
    }


    /**
     * An empty selection falls back to the word at the caret. Otherwise the exact range is
     * returned if it lies inside the text, and null if it does not.
     */
    private String selectedText(int selStart, int selEnd) {
        String word = null;
        if (selStart == selEnd) {
            word = wordAtOffset(selStart);
        }
        else {
            String text = getText().toString();
            int textSize = text.length();

            if (selStart >= 0 && selStart < textSize && selEnd > selStart && selEnd <= textSize) {
                word = text.substring(selStart, selEnd);
            }
        }
        return word;
    }

    /**
     * Runs after the base constructor, so it overrides any gravity, background or text color from
     * XML.
     */
    private void initView() {
        this.setGravity(Gravity.TOP);
        this.setBackgroundColor(0xFFFFFFFF);
        this.setTextColor(0xFF000000);
    }

    /**
     * Returns true inside the five listed ranges and for every ASCII character that is not a digit
     * or a letter, such as space, '-' or '_'. Characters at 0x80 or above outside those ranges are
     * not delimiters.
     */
    private boolean isDelimiter(char ch) {
        if ((ch >= 0x2460 && ch <= 0x24E9)
                || (ch >= 0x2500 && ch <= 0x25FF)
                || (ch >= 0x3000 && ch <= 0x301A)
                || (ch >= 0xFF00 && ch <= 0xFF5E)
                || (ch >= 0x2000 && ch <= 0x22ff)) {
            return true;
        }
        if (ch < '0')
            return true;
        if (ch > '9' && ch < 'A')
            return true;
        if (ch > 'Z' && ch < 'a')
            return true;
        if (ch > 'z' && ch < 0x80)
            return true;
        return false;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Nothing happens until setSearchEditText has been called. A null result clears the target
        // field, because TextView shows null as empty text.
        if (searchEditText != null)
            searchEditText.setText(selectedText(selStart, selEnd));
        super.onSelectionChanged(selStart, selEnd);
    }


    public void setSearchEditText(EditText editText) {
        searchEditText = editText;
    }
}
