/*
 * Holds one IndexLabel together with an index number.
 */
package cn.velvevik.main;

import cn.velvevik.lib.IndexLabel;

public class ItemHolder{
        public IndexLabel item; 
        public int index;
}
